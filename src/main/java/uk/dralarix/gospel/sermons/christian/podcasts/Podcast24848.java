/*
 * Shows one podcast's episode list and drives playback, downloading and sharing of its tracks
 * through two bound services: AudioService plays audio, and AudioCacheService handles downloads
 * and saved progress. The playlist is either built at once from bundled resource arrays in
 * onCreate or, when those resources are expandable, arrives later from
 * Podcast24848_PlaylistManager as local broadcasts answering load or expand requests. onStart
 * binds both services and registers four local receivers, and onStop saves state, unbinds and
 * unregisters them, so handlers check the service fields for null before use. Context-menu group
 * ids pick per-track actions, and a chain of permission steps guards setting a track as a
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

/**
 * Implements the list, context-menu and adapter callbacks itself, so updateAdapter passes this
 * activity into the PlaylistAdapter in more than one role.
 */
public class Podcast24848
	extends
		AndromoActivity
	implements
		View.OnClickListener,
		EpisodeListeners.ItemClickListener,
		EpisodeListeners.ContextMenuListener,
		PlaylistAdapter.AdapterClickListener,
		PlaylistAdapter.AdapterCacheListener
{
	// Playlist
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Each receiver is non-null only between onStart and onStop; the null checks in onStart stop a
	 * second registration of the same receiver.
	 */
	private AudioServiceReceiver audioServiceReceiver;
	private AudioCacheServiceReceiver audioCacheServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * Static, so every instance shares it; while true, the context menu offers download entries
	 * for remote tracks that have no local copy yet.
	 */
	private static boolean showDownloadOptions = true;
	/**
	 * Stays -1 in this class, because the methods that take a trackIndex parameter shadow it; it
	 * is only passed to AppUtils.getAppName when fallback share text is built.
	 */
	int trackIndex = -1;

	// Toolbar
	private MenuItem refreshItem;
	/**
	 * progressWhenReady records a refresh animation requested before the options menu created
	 * refreshItem; needRefreshAction decides whether the Refresh item stays in the menu at all.
	 * Both survive recreation through the saved-instance bundle.
	 */
	private boolean progressWhenReady, needRefreshAction;

	// Global playlist
	private boolean autoPlayFirst, retainingInstance;
	/**
	 * True when the track resources must be expanded by the playlist manager; the playlist is then
	 * loaded or expanded asynchronously and saved back in onStop.
	 */
	private boolean playlistExpandable;
	/**
	 * Track index from the launching intent's AutoPlayTrack extra, with -1 meaning none. Whichever
	 * of updateAdapter or the audio service connection first has both a playlist and a service
	 * uses it and resets it to -1.
	 */
	private int autoPlayTrack = -1;
	/**
	 * Null until built from resources or delivered by the playlist manager, which is why nearly
	 * every handler checks it first.
	 */
	private Playlist playlist;
	private CacheSnapshot cacheSnapshot;

	// Message
	private String statusText;
	private TextView trackTitleText;

	// Audio service
	private static AndromoActivity.AdGate adGate = new AndromoActivity.AdGate();
	/**
	 * Last non-negative playback position reported through onPositionChanged.
	 */
	private int savedPosition;
	private AudioService audioService;
	/**
	 * Hold the sound type (1 ringtone, 2 notification, 3 alarm) and the track position while the
	 * user goes through the write-settings screen or the storage permission prompt; -1 in both
	 * means nothing is pending.
	 */
	private int pendingPermissionRequest = -1, pendingTrackPosition = -1;
	/**
	 * Read again from PodcastPreferences on each onStart.
	 */
	private PlayMode playerType = PlayMode.STREAM;
	private Toast toast = null;
	private int defaultX = -536870913;
	private int defaultY = -536870913;
	private SeekBar seekBar;
	private TextView currentTimeText;
	/**
	 * The Requested flag stops a second bindService while a bind is still connecting; onStop
	 * resets both flags when it unbinds.
	 */
	private boolean audioServiceBound = false, audioServiceBindRequested = false;
	/**
	 * Gate context-menu groups 1 to 3 in onContextItemSelected; while a flag is false, that
	 * group's selection does nothing.
	 */
	private boolean ringtoneAllowed = false, notificationAllowed = false, alarmAllowed = false;
	/**
	 * shareEnabled adds the per-track Share entry (group 4); showShareItem keeps the toolbar Share
	 * item, which is otherwise removed from the inflated menu.
	 */
	private boolean shareEnabled = true, showShareItem = true;
	private boolean blinkVisible = false;
	/**
	 * Created along with the activity on the main thread, so runnables posted to it run there; the
	 * track-info code uses it to move dialog work out of fetch callbacks.
	 */
	private final Handler handler = new Handler();

	// Blinks the current time text
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
	{
		@Override
		public void run()
		{
			if (currentTimeText != null)
			{
				// Each run flips the flag, so consecutive ticks alternate the clock between shown
				// and hidden.
				currentTimeText.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	// Keeps the seek bar in step with the playback position
	private Runnable seekBarUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			if (audioService != null)
			{
				if (seekBar != null)
				{
					// The service reports -1 when it has no position; the bar then gets -1 and the
					// clock reads 0:00.
					int position = audioService.getPosition();
					if (position != -1)
					{
						seekBar.setProgress(position);
						setCurrentTimeText(formatTime(position));
					}
					else
					{
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}
					// Reposts itself one second later only while the service is playing, so the
					// loop ends by itself when playback pauses or stops.
					if (audioService.isPlaying()) seekBar.postDelayed(seekBarUpdater, 1000L);
					return;
				}
				// No seek bar view is held, so refreshSeekBar is called instead and nothing is
				// rescheduled.
				refreshSeekBar();
			}
		}
	};

	// Audio cache service
	private AudioCacheService audioCacheService;
	/**
	 * Background pass that reconciles cache records with files on storage; onStop cancels it.
	 */
	private CacheRefreshTask cacheRefreshTask;
	/**
	 * Same bound and requested pairing as the audio service flags, used for the cache service.
	 */
	private boolean cacheBound, cacheBindRequested;

	// Track info dialog
	private View trackInfoView;
	private int initialRotation = -1;
	/**
	 * Scroll offset of the track-info dialog; it is saved on recreation and reapplied once the
	 * description text has been laid out.
	 */
	int trackInfoScrollY;
	String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
	/**
	 * True while the track-info dialog (id 2) should be on screen; its OK and cancel handlers
	 * clear it.
	 */
	boolean showingTrackInfo;
	/**
	 * Item whose info the progress dialog (id 3) is fetching. It is saved in the bundle, so
	 * onCreate can tell that a fetch was under way and ask for a playlist load with maximum age 0.
	 */
	AudioItem gettingTrackInfoItem;
	TrackInfoTask trackInfoTask;
	/**
	 * isNewBadHtml compares a live-stream uri against this value, and only a different uri starts
	 * a new stream-info download; it is kept across recreation under the LastBad7Html key.
	 */
	volatile String lastBadHtml;

	/**
	 * Restores saved UI state, then either requests an asynchronous playlist load or builds the
	 * playlist at once from resources; the services are bound later, in onStart.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		// Initialize UI
		setActivityTitle(R.string.Podcast24848_activity_title);

		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// Restore saved state
		boolean needDownloadInfo = false;
		if (savedInstanceState != null)
		{
			// These bundle keys must match the ones written in onSaveInstanceState, including the
			// spelling LastBad7Html.
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			gettingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			needDownloadInfo = gettingTrackInfoItem != null;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			// Puts back the status or error line that was shown under the player.
			if (statusText != null) setTrackTitle(statusText);
			progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		Intent intent = getIntent();
		if (intent != null)
		{
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayFirst = false;

		// While the manager is already loading or expanding, its broadcast will deliver the
		// playlist, so no new request is made here.
		if (!Podcast24848_PlaylistManager.isLoadingOrExpanding(this))
		{
			playlistExpandable = Playlist.isExpandable(this, R.array.Podcast24848_track_types, R.array.Podcast24848_track_files);
			if (playlistExpandable)
			{
				needRefreshAction = true;
				// Passes a maximum age of 0 when track info was on screen or being fetched;
				// otherwise 86400 * 1000 = 86,400,000 ms, which is one day.
				loadPlaylist(showingTrackInfo || needDownloadInfo ? 0 : 86400 * 1000);
			}
			else
			{
				// Build the playlist from the bundled track resources
				Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
				// Path, source, modes and item class are set here exactly as refreshPlaylist sets
				// them for the template it hands to the manager.
				playlistExpander.path = "Podcast24848/podcast_playlist_407387_214224_24848";
				playlistExpander = playlistExpander.fromResources(this, R.array.Podcast24848_track_files, R.array.Podcast24848_track_titles,
					R.array.Podcast24848_track_descriptions, R.array.Podcast24848_track_types);
				playlistExpander.source = Playlist.PlaylistSource.MANUAL;
				playlistExpander.shuffleMode = getShuffleMode();
				playlistExpander.repeatMode = Playlist.RepeatMode.OFF;
				playlistExpander.itemClassName = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24848_Episode";
				playlist = playlistExpander.build();
				// Installs the adapter for the new playlist and may start a requested auto-play,
				// although the audio service is usually not bound yet at this point.
				updateAdapter();
			}
		}
		else
		{
			// On a fresh start the expandable flag is worked out here; after recreation it already
			// came from the bundle.
			if (savedInstanceState == null)
			{
				playlistExpandable = Playlist.isExpandable(this, R.array.Podcast24848_track_types, R.array.Podcast24848_track_files);
				needRefreshAction = playlistExpandable;
			}
			// Resumes the toolbar progress animation for an expansion still running in the
			// manager.
			if (Podcast24848_PlaylistManager.isExpanding(this)) startRefreshAnimation();
		}

		// Hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdLoader.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		// Remember the initial display rotation
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
		{
			// initialRotation stays -1 when no default display is returned.
			initialRotation = display.getRotation();
		}
	}

	@Override
	protected final boolean isHomeActivity()
	{
		return false;
	}

	@Override
	protected final String getActivityType()
	{
		return "Podcast";
	}

	@Override
	protected final void setContentLayout()
	{
		setContentView(R.layout.audio_main);
	}

	@Override
	protected final String getActivityTitle()
	{
		return getString(R.string.Podcast24848_activity_title);
	}

	@Override
	protected final boolean shouldShowAds()
	{
		return adGate.isAllowed(this, "none");
	}

	@Override
	public final String[] getActivityClasses()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	public final void loadAds()
	{
		super.loadAds();
		// The content banner is reloaded each time the superclass reloads ads.
		AdLoader.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	@Override
	protected final void onPositionChanged(int position, int extra)
	{
		// -1 marks an unknown position and would overwrite the last good one, so it is ignored.
		if (position != -1) savedPosition = position;
	}

	/**
	 * Stops the refresh animation
	 */
	private void stopRefreshAnimation()
	{
		// Collapsing the action view ends the progress display, and the pending flag is cleared so
		// a later menu creation does not restart it.
		if (refreshItem != null) MenuItemCompat.collapseActionView(refreshItem);
		progressWhenReady = false;
	}

	/**
	 * Starts the refresh animation, or defers it until the menu item exists
	 */
	private void startRefreshAnimation()
	{
		// Before onCreateOptionsMenu has run there is no item to expand; the flag makes
		// onCreateOptionsMenu start the animation once the item exists.
		if (refreshItem == null) progressWhenReady = true;
		else MenuItemCompat.expandActionView(refreshItem);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// Go to current track is shown only when the service holds this same playlist and the
		// playlist has a current index, the same test onOptionsItemSelected applies before opening
		// it.
		MenuItem gotoCurrentTrackItem = menu.findItem(R.id.goto_current_track);
		if (gotoCurrentTrackItem != null)
		{
			boolean visible = false;
			if (playlist != null && audioService != null)
			{
				boolean isThisPlaylist = playlist.matches(audioService.getPlaylist());
				int currentTrackIndex = playlist.getCurrentIndex();
				if (isThisPlaylist && currentTrackIndex != -1) visible = true;
			}
			gotoCurrentTrackItem.setVisible(visible);
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.podcast_list_options_menu, menu);

		// Extract the Share item, if any.
		if (showShareItem)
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

		// Extract the Refresh item, if any.
		if (needRefreshAction)
		{
			// Keeping the item lets startRefreshAnimation and stopRefreshAnimation expand or
			// collapse it, and a request made before now is honoured here.
			refreshItem = menu.findItem(R.id.refresh);
			if (progressWhenReady) startRefreshAnimation();
		}
		else
		{
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.createOptionsMenu(menuInflater, menu);
	}

	/**
	 * Asks the playlist manager service to expand the track resources afresh. The result returns
	 * as a PLAYLIST_EXPANDED broadcast, whose handler in PlaylistManagerReceiver also stops the
	 * animation started here.
	 */
	private void refreshPlaylist()
	{
		// Ask the PlaylistManager to expand the playlist afresh
		Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24848.PlaylistManager.action.EXPAND", null, getApplicationContext(), Podcast24848_PlaylistManager.class);
		Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
		playlistExpander.path = "Podcast24848/podcast_playlist_407387_214224_24848";
		playlistExpander.source = Playlist.PlaylistSource.MANUAL;
		playlistExpander.shuffleMode = getShuffleMode();
		playlistExpander.repeatMode = Playlist.RepeatMode.OFF;
		playlistExpander.itemClassName = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24848_Episode";
		// The manager gets the template playlist through its static setter before the intent
		// arrives; the resource ids below tell it where to read files, titles, descriptions and
		// types.
		Podcast24848_PlaylistManager.setCurrentPlaylist(playlistExpander.build());
		intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast24848_track_files);
		intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast24848_track_titles);
		intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast24848_track_descriptions);
		intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast24848_track_types);
		intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME", "Podcast24848_playlist.json");
		// Also has the expanded result saved to Podcast24848_playlist.json, the same file that
		// loadPlaylist and savePlaylist name.
		intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefreshAnimation();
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
			// Opens the episode screen only when the service holds this playlist and there is a
			// current track; otherwise control drops through to the no-current-track toast.
			if (playlist != null && audioService != null)
			{
				boolean isThisPlaylist = playlist.matches(audioService.getPlaylist());
				int currentTrackIndex = playlist.getCurrentIndex();
				if (isThisPlaylist && currentTrackIndex != -1)
				{
					intent = new Intent(this, Podcast24848_Episode.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					intent.putExtra("TRACK_INDEX", currentTrackIndex);
					Podcast24848_PlaylistManager.setCurrentPlaylist(playlist);
					startActivity(intent);
					handled = true;
					break;
				}
			}
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
			break;
		case R.id.share:
			String listeningTo = "";
			// While the service is active, the text uses its now-playing title, skipped when empty
			// or equal to the no-track string, followed by the current item's uri.
			if (audioService != null && audioService.isActive())
			{
				// Audio service is playing a track.
				String songTitle = audioService.getNowPlayingText();
				if (songTitle != null && songTitle.length() > 0 && !songTitle.equals(getString(R.string.no_track)))
				{
					listeningTo = getString(R.string.listening_to, songTitle);
				}
				AudioItem currentTrackItem = audioService.getCurrentItem();
				if (currentTrackItem != null)
				{
					if (listeningTo.length() > 0) listeningTo += " ";
					listeningTo += currentTrackItem.uri;
				}
			}
			else if (playlist != null && playlist.getCurrentIndex() != -1)
			{
				// Audio service is not playing
				// but a playlist is loaded.
				AudioItem itemToPlay = playlist.getCurrentItem();
				// Nothing is playing, so the playlist's selected item is described instead.
				listeningTo = buildListeningToText(itemToPlay);
			}
			// Falls back to text naming the app when nothing could be built.
			if (listeningTo.length() == 0) listeningTo = getString(R.string.listening_to, AppUtils.getAppName(this, trackIndex));

			Intent sendIntent = new Intent(Intent.ACTION_SEND);
			sendIntent.setType("text/plain");
			sendIntent.putExtra(Intent.EXTRA_TEXT, listeningTo);
			startActivity(sendIntent);
			handled = true;
			break;
		case R.id.stop:
			if (audioService != null) startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			handled = true;
			break;
		case R.id.refresh:
			// The scroll position is stored first, because updateAdapter restores it after the
			// expanded playlist arrives.
			saveScrollPosition();
			refreshPlaylist();
			Analytics.logEvent("Podcast", "Refresh", "Podcast24848");
			handled = true;
			break;
		// The shuffle entries leave handled false, so the superclass receives them.
		case R.id.shuffle_mode_off:
		{
			break;
		}
		case R.id.shuffle_mode_on:
		{
			break;
		}
		// Repeat entries count as handled only when a playlist exists; otherwise the superclass
		// sees them.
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
		case R.id.repeat_mode_all:
			if (playlist != null)
			{
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
			break;
		}
		if (!handled) handled = super.onOptionsItemSelected(item);
		return handled;
	}

	@Override
	public void onClick(View view)
	{
		if (view == null) return;

		int id = view.getId();
		if (id == R.id.play)
		{
			if (audioService != null)
			{
				// The service is given this playlist before the play intent, which starts at the
				// playlist's current index, or 0 when there is no playlist.
				audioService.setPlaylist(playlist);
				audioService.playerType = 2;
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
				intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
				startService(intent);
				Analytics.logEvent("Podcast", "Play", "Podcast24848");
			}
		}
		else if (id == R.id.pause)
		{
			if (audioService != null) startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
		}
		else if (id == R.id.stop)
		{
			if (audioService != null) startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
		}
		else if (id == R.id.prev)
		{
			// When the service holds this playlist, skipping is delegated to it; otherwise only
			// the local cursor moves and the list is redrawn to show the new selection.
			if (isPlayingThisPlaylist())
			{
				startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
			}
			else if (playlist != null)
			{
				playlist.previous();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) adapter.notifyDataSetChanged();
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else if (id == R.id.next)
		{
			if (isPlayingThisPlaylist())
			{
				startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
			}
			else if (playlist != null)
			{
				playlist.next(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) adapter.notifyDataSetChanged();
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else if (id == R.id.indicator_shuffle)
		{
		}
		else if (id == R.id.indicator_repeat)
		{
			// Each tap moves OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast naming
			// the new mode; a missing playlist counts as OFF.
			Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
			switch (repeatMode)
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
	public final void onItemClick(int trackIndex)
	{
		// A negative index opens nothing.
		if (trackIndex < 0) return;

		// Starts a new activity for the selected track
		Intent intent = new Intent(this, Podcast24848_Episode.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("TRACK_INDEX", trackIndex);
		// The episode screen receives the playlist through the manager's static setter and the row
		// as TRACK_INDEX, and is launched through the interstitial ad step.
		Podcast24848_PlaylistManager.setCurrentPlaylist(playlist);
		AdLoader.showInterstitial(this, new IntentLauncher(this, intent));
	}

	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position)
	{
		// Every entry added below uses the track position as its item id, and the group id selects
		// the action in onContextItemSelected.
		if (playlist == null || !playlist.isValidIndex(position)) return;

		AudioItem item = playlist.getItem(position);
		if (item != null)
		{
			menu.setHeaderTitle(item.title);
		}
		else
		{
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}

		if (audioCacheService != null)
		{
			// isPlaying means the row is the current item of the playlist the service holds, not
			// that audio is sounding; the checks below test the service's actual state separately.
			boolean isPlaying = audioService != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
			// Remote, non-live tracks with no local copy get download and stream entries; local or
			// already downloaded tracks take the else branch with play, pause, stop, rewind and
			// delete.
			if (item != null && item.isRemote() && !item.isLiveStream() && !audioCacheService.hasLocalFile(item.uri))
			{
				// Allow asynchronous download
				if (showDownloadOptions)
				{
					CacheItem.CacheStatus status = audioCacheService.getStatus(item.uri);
					// Download entries appear only when the track is not queued, downloading,
					// downloaded or playing, and download-and-play is also withheld while it
					// streams.
					if (status != CacheItem.CacheStatus.QUEUED && status != CacheItem.CacheStatus.DOWNLOADING
						&& status != CacheItem.CacheStatus.DOWNLOADED && status != CacheItem.CacheStatus.PLAYING)
					{
						if (audioCacheService.getStatus(item.uri) != CacheItem.CacheStatus.STREAMING)
						{
							menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
						}
						menu.add(12, position, 0, R.string.audio_context_menu_download);
					}
				}
				// Allow aborting the download
				// if it's pending.
				if (audioCacheService.getStatus(item.uri) == CacheItem.CacheStatus.DOWNLOADING)
				{
					menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
				}
				// Allow direct streaming
				CacheItem.CacheStatus status = audioCacheService.getStatus(item.uri);
				// Stream is offered unless the track is already streaming, downloading, downloaded
				// or playing.
				if (status != CacheItem.CacheStatus.STREAMING && status != CacheItem.CacheStatus.DOWNLOADING
					&& status != CacheItem.CacheStatus.DOWNLOADED && status != CacheItem.CacheStatus.PLAYING)
				{
					menu.add(14, position, 0, R.string.audio_context_menu_stream);
				}
				if (isPlaying && audioService.isPlaying()) menu.add(16, position, 0, R.string.audio_context_menu_pause);
				// Stop and rewind need the row to be the service's current item and playing or
				// paused, and rewind also needs a position above 0. Otherwise rewind appears when
				// the cache holds saved progress for the uri.
				if (isPlaying && (audioService.isPlaying() || audioService.isPaused()))
				{
					menu.add(17, position, 0, R.string.audio_context_menu_stop);
					if (audioService != null && audioService.getPosition() > 0) menu.add(18, position, 0, R.string.audio_context_menu_rewind);
				}
				else if (audioCacheService.getProgress(item.uri) > 0)
				{
					menu.add(18, position, 0, R.string.audio_context_menu_rewind);
				}
			}
			else
			{
				// The state comes from the playlist, not the service; Play is offered unless this
				// row is current and Playing.
				AudioService.PlaybackState itemState = playlist.playbackState;
				if (!isPlaying || itemState != AudioService.PlaybackState.Playing) menu.add(15, position, 0, R.string.audio_context_menu_play);
				if (isPlaying)
				{
					if (itemState == AudioService.PlaybackState.Playing || itemState == AudioService.PlaybackState.Preparing)
					{
						menu.add(16, position, 0, R.string.audio_context_menu_pause);
					}
					if (itemState != AudioService.PlaybackState.Stopped)
					{
						menu.add(17, position, 0, R.string.audio_context_menu_stop);
					}
					if (audioService != null && audioService.getPosition() > 0) menu.add(18, position, 0, R.string.audio_context_menu_rewind);
				}
				else if (audioCacheService.getProgress(item.uri) > 0)
				{
					menu.add(18, position, 0, R.string.audio_context_menu_rewind);
				}

				// Delete appears only when the cache service reports a local file for the uri.
				if (item != null && audioCacheService.hasLocalFile(item.uri))
				{
					menu.add(19, position, 0, R.string.audio_context_menu_delete);
				}
			}
		}
		if (shareEnabled)
		{
			menu.add(4, position, 0, R.string.audio_context_menu_share);
		}
	}

	/**
	 * Builds the share line as the title, then a bracketed list of artist, album and formatted
	 * date, then the uri. For example, title T with artist A and album B but no date gives T (A,
	 * B), a space and the uri. An item without a title gives just its uri, and a null item gives
	 * an empty argument to listening_to.
	 */
	private String buildListeningToText(AudioItem item)
	{
		String info = "";
		if (item != null && item.title != null && item.title.length() > 0)
		{
			info = item.title;
			boolean hasArtist = item.artist != null && item.artist.length() > 0;
			boolean hasAlbum = item.album != null && item.album.length() > 0;
			boolean hasYear = item.date != null && item.date.length() > 0;
			if (hasArtist || hasAlbum || hasYear)
			{
				info += " (";
				if (hasArtist)
				{
					info += item.artist;
					if (hasAlbum) info += ", " + item.album;
					if (hasYear)
					{
						// getTime is called directly on DateParser's result for any non-empty date
						// field.
						String yearText = DateUtils.formatDateTime(this, DateParser.parse(item.date).getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
						info += ", " + yearText;
					}
				}
				else
				{
					if (hasAlbum)
					{
						info += item.album;
						if (hasYear)
						{
							String yearText = DateUtils.formatDateTime(this, DateParser.parse(item.date).getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
							info += ", " + yearText;
						}
					}
					else
					{
						if (hasYear)
						{
							String yearText = DateUtils.formatDateTime(this, DateParser.parse(item.date).getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
							info += yearText;
						}
					}
				}
				info += ")";
			}
			if (info.length() > 0) info += " ";
			info += item.uri;
		}
		else if (item != null && item.uri != null && item.uri.length() > 0)
		{
			info = item.uri;
		}
		return getString(R.string.listening_to, info);
	}

	/**
	 * The menu item id is the track position set in onCreateItemContextMenu and the group id picks
	 * the action; an id of -1 and unknown groups go to the superclass.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		int itemId = item.getItemId();
		if (itemId == -1) return super.onContextItemSelected(item);

		int position = itemId;
		String action = null;
		switch (item.getGroupId())
		{
		case 1	: // Set ringtone
			if (ringtoneAllowed)
			{
				// The ringtone, notification and alarm groups share one chain. Without
				// write-settings access the user is first sent to the system screen (request code
				// 50); then storage permission is requested, and setAsSound runs once it is
				// granted.
				if (canWriteSettings()) { requestStoragePermission(1, itemId); }
				else { requestWriteSettings(1, itemId); }
			}
			break;
		case 2	: // Set notification sound
			if (notificationAllowed)
			{
				if (canWriteSettings()) { requestStoragePermission(2, itemId); }
				else { requestWriteSettings(2, itemId); }
			}
			break;
		case 3	: // Set alarm sound
			if (alarmAllowed)
			{
				if (canWriteSettings()) { requestStoragePermission(3, itemId); }
				else { requestWriteSettings(3, itemId); }
			}
			break;
		case 4	: // Share
			if (shareEnabled)
			{
				Intent intent = null;
				if (playlist != null)
				{
					AudioItem itemToShare = playlist.getItem(position);
					if (itemToShare != null)
					{
						// Compose the Share message.
						String listeningTo = buildListeningToText(itemToShare);
						if (listeningTo.length() == 0) listeningTo = getString(R.string.listening_to, AppUtils.getAppName(this, trackIndex));

						// Set up the Share dialog.
						intent = new Intent(Intent.ACTION_SEND);
						intent.setType("text/plain");
						intent.putExtra(Intent.EXTRA_TEXT, listeningTo);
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
		case 6	: // Get info now
			if (playlist != null)
			{
				AudioItem trackItem = playlist.getItem(itemId);
				if (trackItem != null)
				{
					gettingTrackInfoItem = trackItem;
					// Dialog 3 is the progress dialog, and its onPrepareDialog starts the fetch
					// for gettingTrackInfoItem.
					showDialog(3);
				}
			}
			break;
		case 11	: // Download and play now
			if (playlist != null)
			{
				AudioItem trackItem = playlist.getItem(itemId);
				if (trackItem != null && trackItem.isRemote() && !trackItem.type.isLiveStream())
				{
					// A fresh request code keeps this PendingIntent apart from others made for the
					// same service.
					int requestCode = RequestCodes.next();
					PendingIntent startPlayingIntent = createPlayPendingIntent(this, playlist, position, trackItem.title, requestCode);
					if (startPlayingIntent != null)
					{
						if (audioCacheService != null)
						{
							// With the cache service bound the call is direct; otherwise the same
							// request goes out as a DOWNLOAD intent, which also starts the
							// service.
							audioCacheService.startDownloadWithAutoplay(trackItem.uri, false, true, startPlayingIntent);
						}
						else
						{
							Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", trackItem.uri);
							intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", true);
							intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY_INTENT", startPlayingIntent);
							startService(intent);
						}
						// Only a play that was actually handed to the cache service is logged to
						// analytics.
						action = "Play";
					}
					else
					{
						Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
					}
				}
			}
			break;
		case 12	: // Download
			if (playlist != null)
			{
				AudioItem trackItem = playlist.getItem(itemId);
				if (trackItem != null && trackItem.isRemote() && !trackItem.type.isLiveStream())
				{
					if (audioCacheService != null)
					{
						audioCacheService.startDownload(trackItem.uri, false);
					}
					else
					{
						Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
						intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", trackItem.uri);
						intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", false);
						startService(intent);
					}
				}
			}
			break;
		case 13	: // Cancel download
			if (playlist != null && audioCacheService != null)
			{
				AudioItem trackItem = playlist.getItem(itemId);
				if (trackItem != null)
				{
					audioCacheService.cancelDownload(trackItem.uri);
				}
			}
			break;
		case 14	: // Play direct from server
		// Streaming and playing share playItem, which resumes from saved cache progress when the
		// cache service has some.
		case 15	: // Play
			playItem(position);
			action = "Play";
			break;
		case 16	: // Pause
			// Pause and stop act only on the row that is the service's current track of this
			// playlist; any other row is ignored.
			if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
			{
				audioService.playerType = 2;
				audioService.setActive(true);
				Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(intent);
			}
			break;
		case 17	: // Stop
			if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
			{
				audioService.playerType = 2;
				audioService.setActive(true);
				Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(serviceIntent);
			}
			break;
		case 18	: // Rewind
			if (audioService != null && playlist != null)
			{
				boolean rewound = false;
				// For the current track the player seeks to 0 and saved progress is reset; for any
				// other row only the saved progress is reset, which needs the cache service.
				if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
				{
					audioService.playerType = 2;
					audioService.setActive(true);
					audioService.seekTo(0);
					if (audioCacheService != null) audioCacheService.setProgress(playlist.getUri(position), 0);
					rewound = true;
				}
				else if (audioCacheService != null)
				{
					audioCacheService.setProgress(playlist.getUri(position), 0);
					rewound = true;
				}

				if (rewound)
				{
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) adapter.notifyDataSetChanged();
				}
			}
			break;
		case 19	: // Delete from device
			if (playlist != null)
			{
				AudioItem trackItem = playlist.getItem(itemId);
				if (trackItem != null)
				{
					if (audioCacheService != null)
					{
						// Deletion goes through the cache service, directly when bound or by a
						// DELETE intent otherwise; its DELETED broadcast then produces a toast in
						// AudioCacheServiceReceiver.
						audioCacheService.deleteItem(trackItem.uri);
					}
					else
					{
						Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
						intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", trackItem.uri);
						startService(intent);
					}
				}
			}
			break;
		default:
			return super.onContextItemSelected(item);
		}

		if (action != null)
		{
			Analytics.logEvent("Podcast", action, "Podcast24848");
		}
		// Every listed group returns true, even when its guard skipped the action, so the
		// selection is consumed.
		return true;
	}

	/**
	 * Binds both services and registers the four local receivers; onStop undoes each step, and the
	 * flags and null checks make a repeated onStart harmless.
	 */
	@Override
	public void onStart()
	{
		super.onStart();

		// Get preferences values
		playerType = PodcastPreferences.getPlayMode(this);

		if (!audioServiceBound && !audioServiceBindRequested)
		{
			audioServiceBindRequested = true;
			Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.START", null, this, AudioService.class);
			// Player type 2 is the same value this activity sets on audioService.playerType
			// wherever it hands over a playlist.
			intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}

		if (!cacheBound && !cacheBindRequested)
		{
			cacheBindRequested = true;

			// Start Audio Cache Service
			Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
			// Starting the cache service as well as binding it lets it keep running after this
			// activity unbinds.
			startService(intent);
			// Bind to the service
			bindService(intent, cacheServiceConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
		}
		else if (cacheBound && audioCacheService != null)
		{
			// Already bound from an earlier start: the shared cache is selected again and this
			// podcast's records are merged, in the same order the connection callback uses.
			audioCacheService.selectCache("audio_cache.dat");
			audioCacheService.loadAndMerge("Podcast24848_cache.dat");
		}

		// Listen for download events
		if (audioCacheServiceReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADED");
			intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.STATUS_CHANGE");
			intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ALREADY_IN_CACHE");
			intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DELETED");
			intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.LOADED");
			intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.CANCELLED");
			intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioCacheServiceReceiver = new AudioCacheServiceReceiver();
			if (audioCacheServiceReceiver != null) localBroadcastManager.registerReceiver(audioCacheServiceReceiver, intentFilter);
		}

		// Listen for all AudioService events
		if (audioServiceReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.STATE_CHANGED");
			intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.POSITION_CHANGED");
			intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.TRACK_CHANGED");
			intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
		}

		// Listen for events from SetRingtoneService
		if (setRingtoneReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
		}

		// Listen for events from PlaylistManager
		if (playlistManagerReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24848.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24848.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24848.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24848.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24848.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
		}
	}

	/**
	 * Undoes onStart in order. It saves an expandable playlist unless the manager is already
	 * saving or expanding it, cancels the cache scan and unbinds playback, then clears the
	 * adapter's cache link, asks for the cache to be saved, unbinds the cache and unregisters the
	 * receivers.
	 */
	@Override
	public void onStop()
	{
		super.onStop();

		if (playlistExpandable && !Podcast24848_PlaylistManager.isSavingOrExpanding(this))
		{
			savePlaylist();
		}

		if (cacheRefreshTask != null)
		{
			cacheRefreshTask.cancel(true);
			cacheRefreshTask = null;
		}

		// Unbind audio service
		if (audioServiceBound)
		{
			unbindService(audioServiceConnection);
			audioServiceBound = false;
			audioServiceBindRequested = false;
		}

		// Kill references to cache allocations,
		// as we won't be needing them any more.
		PlaylistAdapter adapter = ((PlaylistAdapter)recyclerView.getAdapter());
		// Cleared first, so the adapter stops reading from the cache service that is unbound just
		// below.
		if (adapter != null) adapter.setCache((CacheSnapshot)null);

		// Request the audio cache be saved, as we just got closed.
		AudioCacheService.requestSaveCache(this, audioCacheService);

		// Unbind from audio cache service
		if (cacheBound)
		{
			unbindService(cacheServiceConnection);
			cacheBound = cacheBindRequested = false;
			// Nulling the field makes later handlers treat the cache as absent until the next
			// bind.
			audioCacheService = null;
		}

		// Unregister broadcast receivers
		if (audioCacheServiceReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(audioCacheServiceReceiver);
			audioCacheServiceReceiver = null;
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

		// Drop widget references
		trackTitleText = null;
		// Cleared along with trackTitleText so the views are looked up again; setTrackTitle
		// re-finds its view by id whenever the field is null.
		seekBar = null;

		// Stop refresh animation if playing
		stopRefreshAnimation();
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();

		// Only expandable playlists pass through the playlist manager, so only they need checking
		// on return.
		if (playlistExpandable)
		{
			AdLoader.reset();

			// Check if the PlaylistManager refreshed
			// the playlist while we were away.
			PlaylistStatus playlistStatus = Podcast24848_PlaylistManager.readStatus(this);
			// EXPANDED means the manager finished an expansion while this activity was stopped, so
			// refreshPlaylist is called; SAVED reloads the saved file with a maximum age of one
			// day.
			if (playlistStatus == PlaylistStatus.EXPANDED)
			{
				refreshPlaylist();
			}
			else if (playlistStatus == PlaylistStatus.SAVED)
			{
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Returning from the system's write settings screen
		if (requestCode == 50)
		{
			// Code 50 is the request code requestWriteSettings uses. If access was granted, the
			// pending sound request moves on to the storage permission step; otherwise it is
			// dropped.
			if (canWriteSettings())
			{
				if (pendingPermissionRequest != -1 && pendingTrackPosition != -1)
				{
					requestStoragePermission(pendingPermissionRequest, pendingTrackPosition);
				}
			}
			else
			{
				pendingPermissionRequest = -1;
				pendingTrackPosition = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		// Keys mirror those read in onCreate; the dialog's scroll offset is refreshed only while
		// the track-info dialog is showing.
		if (gettingTrackInfoItem != null) outState.putParcelable("GettingTrackInfo", gettingTrackInfoItem);
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo)
		{
			if (trackInfoView != null)
			{
				View scrollView = trackInfoView.findViewById(R.id.scrollview);
				if (scrollView != null)
				{
					trackInfoScrollY = scrollView.getScrollY();
					outState.putInt("TrackInfoScrollY", trackInfoScrollY);
				}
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
	public void onPause()
	{
		super.onPause();

		// Saving on every pause lets restoreScrollPosition, called from updateAdapter, bring the
		// list back to the same row.
		saveScrollPosition();

		retainingInstance = false;
	}

	private void saveScrollPosition()
	{
		if (layoutManager != null)
		{
			// -1 comes back when no row is completely visible, as in an empty list, and is stored
			// as 0.
			int firstVisiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstVisiblePosition == -1) firstVisiblePosition = 0;
			// getPreferences is private to this activity class, so list position and player state
			// are kept separately for each activity.
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null)
			{
				SharedPreferences.Editor prefsEditor = prefs.edit();
				if (prefsEditor != null)
				{
					prefsEditor.putInt("listIndex", firstVisiblePosition);
					if (playlist != null)
					{
						prefsEditor.putString("playerState", playlist.playbackState.name());
						prefsEditor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					// commit writes synchronously before returning.
					prefsEditor.commit();
				}
			}
		}
	}

	private void restoreScrollPosition()
	{
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null)
		{
			int listIndex = prefs.getInt("listIndex", 0);
			// Scrolls to the stored first row, or to the top when none was stored.
			if (layoutManager != null) layoutManager.scrollToPosition(listIndex);
		}
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onDestroy()
	{
		// Cancels any running track-info fetch and forgets the item being fetched before the
		// activity is torn down.
		if (trackInfoTask != null)
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		gettingTrackInfoItem = null;
		audioService = null;

		super.onDestroy();
	}

	private void setTrackTitle(String trackTitle)
	{
		statusText = trackTitle;
		// The view is found lazily and kept; onStop and playItem clear it so it is looked up
		// again.
		if (trackTitleText == null) trackTitleText = (TextView)findViewById(R.id.track_title);
		if (trackTitleText != null) trackTitleText.setText(trackTitle);
	}

	private void setCurrentTimeText(String text)
	{
		if (currentTimeText == null) currentTimeText = (TextView)findViewById(R.id.time_current);
		if (currentTimeText != null) currentTimeText.setText(text);
	}

	private static String formatTime(int time)
	{
		return TimeFormatter.format(time);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		// Request codes 1, 2 and 3 are the sound types used by requestStoragePermission; when
		// granted, the pending track is set as that sound. Pending state is cleared afterwards
		// whatever the outcome.
		switch (requestCode)
		{
		case 1	:
		{
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
			{
				setAsSound(pendingTrackPosition, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		}
		case 2	:
		{
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
			{
				setAsSound(pendingTrackPosition, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		}
		case 3	:
		{
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
			{
				setAsSound(pendingTrackPosition, RingtoneManager.TYPE_ALARM);
			}
			break;
		}
		default		:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}

		pendingPermissionRequest = -1;
		pendingTrackPosition = -1;
	}

	private void setAsSound(int position, int type)
	{
		// Checks run in order: external storage mounted, playlist present, valid index, not a live
		// stream, and for ringtones a phone-capable device. Only then does SetRingtoneService get
		// the item, the playlist folder and the RingtoneManager type.
		if (isExternalStorageMounted())
		{
			if (playlist != null)
			{
				AudioItem audioItem = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
				if (audioItem != null)
				{
					if (audioItem.type.isLiveStream())
					{
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeLabel(type)), Toast.LENGTH_LONG).show();
					}
					else if (!isPhoneCapable() && type == RingtoneManager.TYPE_RINGTONE)
					{
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					}
					else
					{
						Intent serviceIntent = new Intent(this, SetRingtoneService.class);
						serviceIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.AUDIO_ITEM", audioItem);
						serviceIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						serviceIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.RINGTONE_TYPE", type);
						startService(serviceIntent);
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
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeLabel(type)), Toast.LENGTH_LONG).show();
		}
	}

	private String getTypeLabel(int type)
	{
		// Maps a RingtoneManager type to its label; any other type throws
		// IllegalArgumentException.
		int labelId = R.string.ringtone;
		switch (type)
		{
		case RingtoneManager.TYPE_ALARM			:
			labelId = R.string.alarm_sound;
			break;
		case RingtoneManager.TYPE_RINGTONE		:
			labelId = R.string.ringtone;
			break;
		case RingtoneManager.TYPE_NOTIFICATION	:
			labelId = R.string.notification_sound;
			break;
		default									:
			throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
		}
		return getString(labelId);
	}

	public class AudioServiceReceiver
		extends
			BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			// Playback broadcasts are handled only while the service holds this activity's
			// playlist; broadcasts about other playlists are dropped.
			if (!isPlayingThisPlaylist()) return;

			if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.STATE_CHANGED".equals(action))
			{
				// Update the list when the playback state changes
				intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.STATE");
				intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 0);
				// A state change can alter any row's play indicator, so the whole list is redrawn.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) adapter.notifyDataSetChanged();
			}
			else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.POSITION_CHANGED".equals(action))
			{
				if (seekBar != null)
				{
					// Position updates move the seek bar and the clock directly; with no seek bar
					// held, refreshSeekBar is called instead.
					int currentTime = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_POSITION", 0);
					seekBar.setProgress(currentTime);
					setCurrentTimeText(formatTime(currentTime));
				}
				else
				{
					refreshSeekBar();
				}
			}
			else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				refreshNowPlaying();
			}
			else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.TRACK_CHANGED".equals(action))
			{
			}
			else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.ERROR".equals(action))
			{
				// Show error messages
				String errorMessage = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.ERROR_MESSAGE");
				// An error replaces the status line and, through statusText, survives recreation.
				if (errorMessage != null) setTrackTitle(errorMessage);
			}
		}
	}

	private ServiceConnection audioServiceConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			// Called when the service connection is created
			audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
			audioServiceBound = true;
			refreshSeekBar();
			if (playlist != null && audioService != null)
			{
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() != 0)
				{
					if (playlist.matches(servicePlaylist))
					{
						// Taking the service's object keeps the current index and playback state
						// in step with what is playing.
						playlist = servicePlaylist;
						audioService.playerType = 2;
						// updateStatus returns true, so this marks the service active.
						audioService.setActive(updateStatus());
						updateStatus();
						PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
						if (adapter != null) adapter.setPlaylist(servicePlaylist);
					}
				}
				else
				{
					// A missing or empty service playlist is replaced by this one; a different
					// non-empty one is left alone.
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
					audioService.setActive(updateStatus());
				}
				updateStatus();

				// Update the cache state now that we have the playlist
				startCacheRefresh();

				// Start any requested auto-play
				if (autoPlayTrack >= 0)
				{
					// An explicit track from the intent wins over autoPlayFirst, and both are
					// cleared so the play happens only once.
					playItem(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayFirst = false;
				}
				else if (autoPlayFirst)
				{
					playItem(0);
					autoPlayFirst = false;
				}
			}
			// Visibility of Go to current track depends on the service, so the menu is rebuilt.
			supportInvalidateOptionsMenu();
		}

		@Override
		public void onServiceDisconnected(ComponentName className)
		{
			audioServiceBound = false;
		}
	};

	private void updateAdapter()
	{
		// Creates the adapter on first use, or swaps in the new playlist and cache, then restores
		// the saved scroll position and runs a pending auto-play request.
		if (recyclerView == null) return;

		if (recyclerView.getAdapter() == null)
		{
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, audioCacheService, R.layout.podcast_list_row_podcast24848));
		}
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null)
			{
				adapter.setPlaylist(playlist);
				if (audioCacheService != null) adapter.setCache(audioCacheService);
			}
		}
		restoreScrollPosition();

		if (playlist != null && audioService != null)
		{
			if (autoPlayTrack >= 0)
			{
				boolean isThisPlaylist = playlist.matches(audioService.getPlaylist());
				// && binds tighter than ||, so playback starts when the service is stopped, or
				// when it is paused on a different playlist; a paused track of this same playlist
				// is not restarted. The request is dropped either way.
				if (audioService.isStopped() || audioService.isPaused() && !isThisPlaylist) playItem(autoPlayTrack);
				autoPlayTrack = -1;
			}
			else
			{
				// Without an auto-play request there is nothing more to do.
				if (!autoPlayFirst) return;
				boolean isThisPlaylist = playlist.matches(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !isThisPlaylist) playItem(0);
			}
			autoPlayFirst = false;
		}
	}

	private void startCacheRefresh()
	{
		cacheRefreshTask = new CacheRefreshTask();
		// An AsyncTask runs only once, so each scan needs a new instance.
		if (cacheRefreshTask != null) cacheRefreshTask.execute();
	}

	private boolean isFileAvailable(String fileName)
	{
		// Copied once, so the null check and the use see the same reference even if onStop clears
		// the field meanwhile.
		AudioCacheService audioCacheService = this.audioCacheService;
		return audioCacheService != null && fileName != null && fileName.length() > 0 &&
			new File(audioCacheService.getFilePath(fileName)).exists();
	}

	/**
	 * Runs off the main thread and walks every playlist item, correcting cache records: entries
	 * whose file has gone are marked unavailable, and downloaded entries get availability from the
	 * file or are reset to NONE. With an audio service it also restarts queued downloads when
	 * allowed and rewrites play marks from the service's state.
	 */
	final class CacheRefreshTask
		extends
			AsyncTask<Void, Void, Boolean>
	{
		public CacheRefreshTask()
		{
		}

		@Override
		protected Boolean doInBackground(Void... params)
		{
			AudioCacheService audioCacheService = Podcast24848.this.audioCacheService;
			// Look in the Audio Cache
			boolean changed = false;
			if (playlist != null && audioCacheService != null)
			{
				boolean externalStorageMounted = StorageUtils.isExternalStorageAvailable();
				boolean canDownload = StorageUtils.isDownloadAllowed();
				if (audioService != null)
				{
					boolean equalPlaylists = playlist.matches(audioService.getPlaylist());
					// When the service plays another playlist, currentItem is AudioItem.empty(),
					// so no row matches it.
					AudioItem currentItem = equalPlaylists ? audioService.getCurrentItem() : AudioItem.empty();
					int trackCount = playlist.size();
					// The cancelled check lets onStop end the scan between items.
					for (int i = 0; i < trackCount && !isCancelled(); ++i)
					{
						AudioItem item = playlist.getItem(i);
						if (item == null) continue;

						String uri = item.uri;
						boolean equalItems = item.isSameAs(currentItem);
						if (audioCacheService.isCached(uri))
						{
							CacheItem cacheItem = audioCacheService.getItem(uri);
							if (cacheItem.available)
							{
								boolean openable = externalStorageMounted && isFileAvailable(cacheItem.fileName);
								if (!openable)
								{
									audioCacheService.setAvailable(uri, false);
									changed = true;
								}
							}
							else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED)
							{
								boolean openable = externalStorageMounted && isFileAvailable(cacheItem.fileName);
								if (openable)
								{
									audioCacheService.setAvailable(uri, true);
								}
								else
								{
									audioCacheService.setStatus(uri, CacheItem.CacheStatus.NONE);
								}

								changed = true;
							}

							CacheItem.CacheStatus status = cacheItem.status;
							if (canDownload && status == CacheItem.CacheStatus.QUEUED)
							{
								if (item.isRemote() && !item.type.isLiveStream())
								{
									audioCacheService.startDownload(item.uri, false);
								}
							}
							else if (status == CacheItem.CacheStatus.PLAYING || status == CacheItem.CacheStatus.STREAMING)
							{
								// A PLAYING or STREAMING mark left on a row that is not the
								// service's current item becomes STOPPED.
								if (!equalPlaylists || !equalItems)
								{
									audioCacheService.setStatus(uri, CacheItem.CacheStatus.STOPPED);
									changed = true;
								}
							}
						}

						if (equalPlaylists && equalItems)
						{
							CacheItem.CacheStatus status = null;
							// The current item's mark follows the service: STREAMING or PLAYING
							// while playing, PAUSED while paused. When the service is stopped the
							// row is skipped and its mark kept.
							if (audioService.isPlaying())
							{
								if (audioService.isStreaming()) status = CacheItem.CacheStatus.STREAMING;
								else status = CacheItem.CacheStatus.PLAYING;
							}
							else if (audioService.isPaused())
							{
								status = CacheItem.CacheStatus.PAUSED;
							}
							else
							{
								continue;
							}

							audioCacheService.setStatus(uri, status);
							changed = true;
						}
					}
				}
				else
				{
					// Without an audio service, only file availability is checked; play marks and
					// queued downloads are left as they are.
					int trackCount = playlist.size();
					for (int i = 0; i < trackCount && !isCancelled(); ++i)
					{
						AudioItem item = playlist.getItem(i);
						if (item == null) continue;

						String uri = item.uri;
						if (audioCacheService.isCached(uri))
						{
							CacheItem cacheItem = audioCacheService.getItem(uri);
							if (cacheItem.available)
							{
								boolean openable = externalStorageMounted && isFileAvailable(cacheItem.fileName);
								if (!openable)
								{
									audioCacheService.setAvailable(uri, false);
									changed = true;
								}
							}
							else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED)
							{
								boolean isAvailable = externalStorageMounted && isFileAvailable(cacheItem.fileName);
								if (isAvailable)
								{
									audioCacheService.setAvailable(uri, true);
								}
								else
								{
									audioCacheService.setStatus(uri, CacheItem.CacheStatus.NONE);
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
		protected void onPostExecute(Boolean changed)
		{
			// The list is redrawn only when a record changed and the task was not cancelled.
			if (!isCancelled() && changed && recyclerView != null)
			{
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) adapter.notifyDataSetChanged();
			}
		}

		@Override
		protected void onCancelled()
		{
		}
	}

	private ServiceConnection cacheServiceConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			// Called when the service connection is created
			audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
			cacheBound = true;
			audioCacheService.selectCache("audio_cache.dat");
			audioCacheService.loadAndMerge("Podcast24848_cache.dat");
			updateStatus();

			// Update the playlist's cache state now that we have it
			if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()))
			{
				audioService.setActive(true);
			}
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null) adapter.setCache(audioCacheService);
			startCacheRefresh();
		}

		@Override
		public void onServiceDisconnected(ComponentName className)
		{
			cacheBound = false;
			// On disconnect, the snapshot is dropped and the adapter loses its cache link.
			cacheSnapshot = null;
			updateStatus();
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null) adapter.setCache((CacheSnapshot)null);
		}
	};

	public class AudioCacheServiceReceiver
		extends
			BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// Reacts to download and cache broadcasts; the status is updated for every action
			// before the switch.
			updateStatus();
			String action = intent.getAction();
			if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.STATUS_CHANGE".equals(action))
			{
				// Update the list when a cache status changes
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) adapter.notifyDataSetChanged();
			}
			else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADED".equals(action) ||
				"uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
			{
				String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && playlist != null) playlist.indexOfUri(fromUri);
			}
			else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DELETED".equals(action))
			{
				// Deal with the fact that we just deleted a file
				String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0)
				{
					// Only a file belonging to this playlist produces the deleted toast.
					if (playlist != null && playlist.indexOfUri(fromUri) != -1)
					{
						Toast.makeText(Podcast24848.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
					}
				}
			}
			else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.LOADED".equals(action))
			{
				// If all the cache information has been loaded
				String fileName = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FILENAME");
				// Broadcasts naming any other cache file are ignored; either of these two starts a
				// fresh scan and a redraw.
				if (fileName != null && (fileName.equals("audio_cache.dat") || fileName.equals("Podcast24848_cache.dat")))
				{
					// Update the playlist's cache state now that we have info
					startCacheRefresh();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) adapter.notifyDataSetChanged();
				}
			}
			else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.CANCELLED".equals(action))
			{
			}
			else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ERROR".equals(action))
			{
				// Show error messages
				String errorMessage = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.ERROR_MESSAGE");
				if (errorMessage != null && errorMessage.length() > 0)
				{
					Toast.makeText(Podcast24848.this, errorMessage, Toast.LENGTH_LONG).show();
				}
			}
		}
	}

	private void playItem(int trackIndex)
	{
		// Selects the track in the playlist, then sends the service a play intent for it. The item
		// is read from the adapter, so nothing plays until updateAdapter has installed one.
		if (playlist != null) playlist.setCurrentIndex(trackIndex);
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem item = adapter != null ? (AudioItem)adapter.getItem(trackIndex) : null;
		if (item != null && audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.playerType = 2;
			audioService.setActive(true);
			Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			serviceIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", trackIndex);
			if (audioCacheService != null)
			{
				int progress = audioCacheService.getProgress(item.uri);
				// Saved progress of 0 or more is sent as SEEK_TO so playback resumes there; a
				// negative value sends no seek.
				if (progress >= 0)
				{
					// Load audio track at specific timecode
					serviceIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_TO", progress);
				}
			}
			startService(serviceIntent);

			trackTitleText = null;
			// If the service is not bound, the same play intent also serves as the bind intent.
			if (!audioServiceBound)
			{
				audioServiceBindRequested = true;
				bindService(serviceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
			}
		}
	}

	private void savePlaylist()
	{
		// Hands the current playlist to the manager and asks it to write
		// Podcast24848_playlist.json.
		Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24848.PlaylistManager.action.SAVE", null, this, Podcast24848_PlaylistManager.class);
		intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME", "Podcast24848_playlist.json");
		Podcast24848_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	// Carries the service's current track over into a newly loaded playlist
	private void syncServicePlaylist(Playlist newPlaylist)
	{
		if (audioService != null && newPlaylist != null)
		{
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null)
			{
				Playlist.prepare();
				// When the service's playlist is not the one on screen but is the same list as the
				// new one, the service's current track is found in the new list: by index first,
				// then by item equality, then by uri. It becomes current only if a valid index was
				// found.
				if (!servicePlaylist.matches((Object)playlist))
				{
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) return;

					int newTrackIndex = servicePlaylist.getCurrentIndex();
					if (newTrackIndex == -1 || !AudioItem.areSame(newPlaylist.getItem(newTrackIndex), audioService.getCurrentItem()))
					{
						AudioItem currentTrackItem = audioService.getCurrentItem();
						if (currentTrackItem != null)
						{
							newTrackIndex = newPlaylist.indexOf(currentTrackItem);
							if (newTrackIndex == -1) newTrackIndex = newPlaylist.indexOfUri(currentTrackItem.uri);
						}
						else
						{
							newTrackIndex = -1;
						}
					}
					if (newPlaylist.isValidIndex(newTrackIndex))
					{
						newPlaylist.setCurrentIndex(newTrackIndex);
					}
				}
				// The new playlist takes the service's playback state, and the service then
				// switches to it.
				newPlaylist.playbackState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 2;
		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// Handles playlist-manager results: a loaded or expanded playlist replaces the list on
			// screen, a failed load falls back to a full expansion, and an expand error stops the
			// toolbar animation.
			String action = intent.getAction();
			if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24848.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Worked out before playlist is replaced; a service with no playlist counts as
				// holding this one.
				boolean isPlayingThisPlaylist = audioService != null &&
					(audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
				// Every delivered playlist has repeat reset to OFF and shuffle to SEQUENTIAL.
				Playlist.RepeatMode oldRepeatMode = getRepeatModeDefault();
				Playlist.ShuffleMode oldShuffleMode = Podcast24848.this.getShuffleMode();
				Playlist loadedPlaylist = Podcast24848_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null)
				{
					playlist = loadedPlaylist;
					playlist.repeatMode = oldRepeatMode;
					playlist.shuffleMode = oldShuffleMode;
					syncServicePlaylist(playlist);
					updateAdapter();
					// The loaded list is handed back to the manager to be saved at once.
					savePlaylist();
					if (isPlayingThisPlaylist)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
					refreshPlaylistInfo();
					refreshSeekBar();
					updateStatus();
					supportInvalidateOptionsMenu();
				}
			}
			else if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24848.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// No usable saved playlist, so a full expansion is requested.
				refreshPlaylist();
			}
			else if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24848.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				boolean isPlayingThisPlaylist = audioService != null &&
					(audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
				Playlist.RepeatMode oldRepeatMode = getRepeatModeDefault();
				Playlist.ShuffleMode oldShuffleMode = Podcast24848.this.getShuffleMode();
				Playlist expandedPlaylist = Podcast24848_PlaylistManager.getCurrentPlaylist();
				if (expandedPlaylist != null)
				{
					playlist = expandedPlaylist;
					playlist.repeatMode = oldRepeatMode;
					playlist.shuffleMode = oldShuffleMode;
					syncServicePlaylist(playlist);
					updateAdapter();
					if (isPlayingThisPlaylist)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
					updateStatus();
					supportInvalidateOptionsMenu();
				}

				// The animation stops even when no playlist was delivered.
				stopRefreshAnimation();
			}
			else if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24848.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			else if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24848.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String errorMessage = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.STATUS");
				if (errorMessage != null)
				{
					// The status extra is an enum constant name; valueOf throws
					// IllegalArgumentException for a name PlaylistStatus lacks.
					PlaylistStatus status = PlaylistStatus.valueOf(errorMessage);
					switch (status)
					{
					case ERROR_EXPANDING	:
						stopRefreshAnimation();
						break;
					default					:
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

	private static boolean refreshSeekBar()
	{
		return false;
	}

	private static boolean refreshNowPlaying()
	{
		return false;
	}

	private static boolean updateStatus()
	{
		return true;
	}

	private static boolean refreshPlaylistInfo()
	{
		return false;
	}

	private static Playlist.RepeatMode getRepeatModeDefault()
	{
		return Playlist.RepeatMode.OFF;
	}

	private Playlist.ShuffleMode getShuffleMode()
	{
		// Yields SEQUENTIAL, which every playlist built, expanded or loaded here receives.
		Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		if (shuffleMode == null)
		{
			if (playlist != null) shuffleMode = playlist.shuffleMode;
			else if (audioService != null) shuffleMode = audioService.getShuffleMode();
			else shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return shuffleMode;
	}

	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText)
	{
		// Turn on Repeat Mode
		if (audioService != null) audioService.setRepeatMode(repeatMode);
		if (playlist != null) playlist.repeatMode = repeatMode;

		// Remember last Repeat Mode
		SharedPreferences prefs = getSharedPreferences("uk.dralarix.gospel.sermons.christian.podcasts.SoundBoardActivity", Context.MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null)
			{
				// Stored by enum name under REPEAT_MODE in a named preferences file, so
				// RepeatMode.valueOf can read it back.
				prefsEditor.putString("REPEAT_MODE", repeatMode.name());
				prefsEditor.commit();
			}
		}

		if (toastText != null && toastText.length() > 0 && toastText != null && toastText.length() > 0)
		{
			// One Toast is reused, so rapid taps replace its text instead of queueing several
			// toasts.
			if (toast == null) toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (toast != null)
			{
				toast.setText(toastText);
				toast.show();
			}
		}
	}

	private boolean isNewBadHtml(String badHtml)
	{
		// True for a non-null string that differs from lastBadHtml.
		return badHtml != null && !badHtml.equals(lastBadHtml);
	}

	private void loadPlaylist(long maxAgeMillis)
	{
		// Asks the manager to load Podcast24848_playlist.json with the given maximum age in
		// milliseconds; the answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
		Intent serviceIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24848.PlaylistManager.action.LOAD", null, this, Podcast24848_PlaylistManager.class);
		serviceIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME", "Podcast24848_playlist.json");
		serviceIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(serviceIntent);
	}

	private void showTrackInfo(final AudioItem audioItem, final TrackInfo2 trackInfo)
	{
		// Called from a fetch listener. The dialog swap is posted to the handler so it runs on the
		// main thread: progress dialog 3 is removed and info dialog 2 is shown, scrolled to the
		// top.
		trackInfoTask = null;
		gettingTrackInfoItem = null;
		if (handler != null)
		{
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					removeDialog(3);
					setTrackInfo(audioItem, trackInfo);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isNewBadHtml(audioItem.uri);
				}
			});
		}
	}

	private void setTrackInfo(AudioItem audioItem, TrackInfo2 trackInfo)
	{
		String shoutcastText;
		// With real stream info, the title gains the song title after a blank line, and a
		// five-line block lists online state, listeners, peak, maximum and bitrate. Otherwise only
		// the item's title is used and the block is empty. Artist, album and year are cleared in
		// both cases.
		if (trackInfo != null && trackInfo != TrackInfo2.empty())
		{
			String lineSeparator = System.getProperty("line.separator");
			trackInfoTitle = trackInfo.getSongTitle().length() > 0 ?
				audioItem.title + lineSeparator + lineSeparator + trackInfo.getSongTitle() : audioItem.title;
			shoutcastText = getString(trackInfo.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator
				+ getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners) + lineSeparator
				+ getString(R.string.metadata_peak_listeners, trackInfo.peakListeners) + lineSeparator
				+ getString(R.string.metadata_max_listeners, trackInfo.maxListeners) + lineSeparator
				+ getString(R.string.metadata_bitrate, trackInfo.bitrate);
		}
		else
		{
			trackInfoTitle = audioItem.title;
			shoutcastText = "";
		}
		trackInfoShoutcast = shoutcastText;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = audioItem.description;
	}

	static PendingIntent createPlayPendingIntent(Context context, Playlist forPlaylist, int trackIndex, String trackTitle, int requestCode)
	{
		// Wraps createPlayIntent in a service PendingIntent with the caller's request code and no
		// flags; case 11 gives it to the cache service as the autoplay intent.
		return PendingIntent.getService(context, requestCode, createPlayIntent(context, forPlaylist, trackIndex, trackTitle), 0);
	}

	private static Intent createPlayIntent(Context context, Playlist forPlaylist, int trackIndex, String trackTitle)
	{
		// Static, so it needs only a Context. The playlist travels as its id and the manager's
		// action prefix, along with a PendingIntent that loads the saved playlist file.
		Intent serviceIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PLAY", null, context, AudioService.class);
		serviceIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", trackIndex);
		serviceIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
		// Identify playlist
		if (forPlaylist != null) serviceIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYLIST_ID", forPlaylist.id);
		serviceIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYLIST_MANAGER_PREFIX", Podcast24848_PlaylistManager.getActionPrefix());
		if (trackTitle != null && !trackTitle.isEmpty()) serviceIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TITLE", trackTitle);
		// Lets the service reload the playlist if it was saved to file.
		Intent loadIntent = Podcast24848_PlaylistManager.createLoadIntent(context, "Podcast24848_playlist.json");
		PendingIntent loadPlaylistPendingIntent = PendingIntent.getService(context, RequestCodes.next(), loadIntent, 0);
		serviceIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYLIST_LOAD_INTENT", loadPlaylistPendingIntent);

		return serviceIntent;
	}

	private void showConfirmDialog(String message, DialogInterface.OnClickListener positiveClickListener, DialogInterface.OnCancelListener cancelListener)
	{
		AlertDialog.Builder confDialogBuilder = new AlertDialog.Builder(this);
		confDialogBuilder.setMessage(message);
		confDialogBuilder.setPositiveButton(android.R.string.ok, positiveClickListener);
		// Both buttons report to the first listener, which tells them apart by its which argument;
		// a back-press goes to cancelListener instead.
		confDialogBuilder.setNegativeButton(android.R.string.cancel, positiveClickListener);
		confDialogBuilder.setOnCancelListener(cancelListener);
		confDialogBuilder.create().show();
	}

	private void requestWriteSettings(int requestType, int position)
	{
		// Pending values are stored before the dialog, so onActivityResult can resume the request
		// when the settings screen returns with code 50.
		pendingPermissionRequest = requestType;
		pendingTrackPosition = position;

		showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				switch (which)
				{
				case DialogInterface.BUTTON_POSITIVE	:
					Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
					// The data uri names this app's package, so the system screen opens on its own
					// entry.
					intent.setData(Uri.parse("package:uk.dralarix.gospel.sermons.christian.podcasts"));
					startActivityForResult(intent, 50);
					break;
				default									: // DialogInterface.BUTTON_NEGATIVE
					pendingPermissionRequest = -1;
					pendingTrackPosition = -1;
					break;
				}
			}
		}, new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface dialog)
			{
				pendingPermissionRequest = -1;
				pendingTrackPosition = -1;
			}
		});
	}

	private void requestStoragePermission(final int requestType, final int position)
	{
		pendingPermissionRequest = requestType;
		pendingTrackPosition = position;
		// There are three outcomes. If already granted, setAsSound runs at once and pending state
		// is cleared; otherwise a rationale dialog or the system prompt follows, and
		// onRequestPermissionsResult finishes the job using the sound type as request code.
		int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if (permissionCheck != PackageManager.PERMISSION_GRANTED)
		{
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				// Show an explanation to the user *asynchronously* --
				// don't block this thread waiting for the user's response!
				// After the user sees the explanation, try again to request the permission.
				showConfirmDialog(getString(R.string.file_save_permission_request),
					new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							switch (which)
							{
							case DialogInterface.BUTTON_POSITIVE	:
								ActivityCompat.requestPermissions(Podcast24848.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
									pendingPermissionRequest);
								break;
							default									: // DialogInterface.BUTTON_NEGATIVE
								pendingPermissionRequest = -1;
								pendingTrackPosition = -1;
								break;
							}
						}
					}, new DialogInterface.OnCancelListener()
					{
						@Override
						public void onCancel(DialogInterface dialog)
						{
							pendingPermissionRequest = -1;
							pendingTrackPosition = -1;
						}
					});
			}
			else
			{
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(Podcast24848.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestType);
			}
		}
		else
		{
			// Permission has already been granted
			switch (requestType)
			{
			case 1	:
				setAsSound(position, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2	:
				setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3	:
				setAsSound(position, RingtoneManager.TYPE_ALARM);
				break;
			default	:
				break;
			}
			pendingPermissionRequest = -1;
			pendingTrackPosition = -1;
		}
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog = null;
		// Dialog 2 holds the track-info view that onPrepareDialog fills in; dialog 3 is an
		// indeterminate progress dialog, and cancelling it aborts the running fetch.
		switch (id)
		{
		case 2	: // Track Info
			// The inflated view is kept in trackInfoView so onPrepareDialog and
			// onSaveInstanceState can reach its widgets.
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.track_info_dialog_title);
			builder.setView(trackInfoView);
			builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					showingTrackInfo = false;
				}
			});
			builder.setOnCancelListener(new DialogInterface.OnCancelListener()
			{
				@Override
				public void onCancel(DialogInterface dialog)
				{
					showingTrackInfo = false;
				}
			});
			dialog = builder.create();
			break;
		case 3	: // Getting Track Info
			ProgressDialog loadingDialog = new ProgressDialog(this);
			loadingDialog.setMessage(getString(R.string.getting_track_info));
			loadingDialog.setIndeterminate(true);
			loadingDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
			{
				@Override
				public void onCancel(DialogInterface dialog)
				{
					if (trackInfoTask != null)
					{
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						gettingTrackInfoItem = null;

						// removeDialog discards the dialog, so the next showDialog(3) builds and
						// prepares a fresh one.
						removeDialog(3);
					}
				}
			});
			dialog = loadingDialog;
			break;
		default :
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		if (id == 2)
		{
			// Each section (artist, album, year, stream status and description) is shown only when
			// its text is non-empty, and its heading and divider line follow the text's
			// visibility.
			if (showingTrackInfo && trackInfoView != null)
			{
				// Title
				TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (textView != null)
				{
					// An empty or null title shows the no-title string.
					String title = trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle :
						getString(R.string.track_has_no_title);
					textView.setText(title);
				}

				// Artist
				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0)
				{
					if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
					if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
					if (textView != null)
					{
						textView.setText(trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (artistHeading != null) artistHeading.setVisibility(View.GONE);
					if (artistLine != null) artistLine.setVisibility(View.GONE);
					if (textView != null) textView.setVisibility(View.GONE);
				}

				// Album
				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				textView = (TextView)trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
				{
					if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
					if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
					if (textView != null)
					{
						textView.setText(trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (albumHeading != null) albumHeading.setVisibility(View.GONE);
					if (albumLine != null) albumLine.setVisibility(View.GONE);
					if (textView != null) textView.setVisibility(View.GONE);
				}

				// Year
				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				textView = (TextView)trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0)
				{
					if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
					if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
					if (textView != null)
					{
						textView.setText(trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (yearHeading != null) yearHeading.setVisibility(View.GONE);
					if (yearLine != null) yearLine.setVisibility(View.GONE);
					if (textView != null) textView.setVisibility(View.GONE);
				}

				// Shoutcast
				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
				{
					if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
					if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
					if (textView != null)
					{
						textView.setText(trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
					if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
					if (textView != null) textView.setVisibility(View.GONE);
				}

				// Description
				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				textView = (TextView)trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0)
				{
					if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
					if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
					if (textView != null)
					{
						textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);

						// Update the scroll position on a delay, so that the textview has a chance to adjust itself to fit the text
						final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null)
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
					if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
					if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
					if (textView != null) textView.setVisibility(View.GONE);
				}
			}
		}
		else if (id == 3)
		{
			// Preparing dialog 3 starts the fetch. With no item the dialog closes; a live stream
			// downloads stream status, an asset reads tags from the packaged file, and any other
			// item reads them remotely.
			final AudioItem trackItem = gettingTrackInfoItem;
			if (trackItem == null)
			{
				// Removal is posted because the dialog is still being prepared at this moment.
				if (handler != null) handler.post(new Runnable()
				{
					@Override
					public void run()
					{
						removeDialog(3);
					}
				});
			}
			else if (trackItem.type.isLiveStream())
			{
				// A stream uri equal to lastBadHtml opens the dialog with empty stream info
				// instead of downloading.
				if (isNewBadHtml(trackItem.uri))
				{
					gettingTrackInfoItem = trackItem;
					TrackInfoTask.Listener streamInfoListener = new TrackInfoTask.Listener()
					{
						@Override
						public void onTrackInfo(TrackInfo2 trackInfo)
						{
							showTrackInfo(trackItem, trackInfo);
						}
					};
					Downloader downloader = new Downloader(streamInfoListener);
					trackInfoTask = downloader;
					downloader.execute(trackItem.uri);
				}
				else
				{
					showTrackInfo(trackItem, TrackInfo2.empty());
				}
			}
			else
			{
				gettingTrackInfoItem = trackItem;
				TrackInfoTask.Listener trackInfoListener = new TrackInfoTask.Listener()
				{
					@Override
					public void onTrackInfo(final TrackInfo2 info)
					{
						final String title = info.title;
						final String album = info.album;
						final String artist = info.artist;
						final String year = info.year;
						trackInfoTask = null;
						gettingTrackInfoItem = null;
						removeDialog(3);
						// An empty or null tag title falls back to the item's own title; the
						// stream block is cleared and the scroll reset before dialog 2 opens.
						trackInfoTitle = title != null && title.length() > 0 ? title : trackItem.title;
						trackInfoAlbum = album;
						trackInfoArtist = artist;
						trackInfoYear = year;
						trackInfoShoutcast = "";
						trackInfoDescription = trackItem.description;
						trackInfoScrollY = 0;
						showingTrackInfo = true;
						showDialog(2);
					}
				};
				if (trackItem.isAsset())
				{
					AssetInfoTask assetInfoTask = new AssetInfoTask(trackInfoListener);
					trackInfoTask = assetInfoTask;
					try
					{
						String filename = trackItem.uri;
						String baseFolder = playlist != null ? playlist.folder : null;
						// Asset paths become relative to the playlist folder when it is set; for
						// example, folder f with uri a.mp3 opens f/a.mp3.
						if (baseFolder != null && !"".equals(baseFolder)) filename = baseFolder + "/" + filename;
						assetInfoTask.execute(getAssets().openFd(filename));
					}
					catch (IOException e)
					{
						// If the asset cannot be opened, the dialog still opens, showing the
						// item's own title and description.
						e.printStackTrace();
						trackInfoTask = null;
						gettingTrackInfoItem = null;
						if (handler != null) handler.post(new Runnable()
						{
							@Override
							public void run()
							{
								removeDialog(3);
								setTrackInfo(trackItem, TrackInfo2.empty());
								trackInfoScrollY = 0;
								showingTrackInfo = true;
								showDialog(2);
							}
						});
					}
				}
				else
				{
					RemoteInfoTask remoteInfoTask = new RemoteInfoTask(trackInfoListener);
					trackInfoTask = remoteInfoTask;
					remoteInfoTask.execute(trackItem.uri);
				}
			}
		}
	}

	private boolean canWriteSettings()
	{
		// Before Android 6.0 no separate grant exists, so writing settings counts as allowed.
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
	}

	private boolean isPhoneCapable()
	{
		TelephonyManager telephonyManager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as capable; only PHONE_TYPE_NONE blocks setting a
		// ringtone.
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private boolean isPlayingThisPlaylist()
	{
		// False when either the service or the playlist is missing; otherwise Playlist.matches
		// decides.
		return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
	}

	private static boolean isExternalStorageMounted()
	{
		// Make sure external storage is available on this device
		String state = Environment.getExternalStorageState();
		// Only MEDIA_MOUNTED counts; any other state, read-only media included, fails.
		return Environment.MEDIA_MOUNTED.equals(state);
	}
}
