/*
 * Activity that lists the episodes of one podcast playlist and lets the user play, download,
 * stream, share or inspect them. When the track-type and file arrays mark the playlist as
 * expandable, it is loaded and expanded by the playlist manager service, whose broadcasts swap in
 * the new Playlist; otherwise it is built straight from resource arrays. onStart binds the audio
 * and cache services and registers four local broadcast receivers, and onStop saves, unbinds and
 * unregisters, so each service call is guarded by a null check. One Playlist object is shared with
 * the adapter and the audio service, and CacheSyncTask reconciles each episode's cache record with
 * storage and live playback before the list is redrawn.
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
import uk.dralarix.gospel.sermons.christian.podcasts.Playlist.PlaylistSource;
import uk.dralarix.gospel.sermons.christian.podcasts.Playlist.RepeatMode;
import uk.dralarix.gospel.sermons.christian.podcasts.Playlist.ShuffleMode;

public class Podcast24906 extends AndromoActivity
		implements
		View.OnClickListener,
		EpisodeListeners.ItemClickListener,
		EpisodeListeners.ContextMenuListener,
		PlaylistAdapter.AdapterClickListener,
		PlaylistAdapter.AdapterCacheListener {

	protected        RecyclerView     recyclerView;
	protected        LinearLayoutManager  layoutManager;
	private          MenuItem             refreshItem;
	/**
	 * True when the refresh spinner was asked for before the Refresh menu item existed;
	 * onCreateOptionsMenu starts the spinner once the item is inflated. It is saved across
	 * recreation under its own key.
	 */
	private          boolean              refreshing;
	/**
	 * True when the playlist is expandable, which keeps the Refresh item in the options menu; when
	 * false that item is removed.
	 */
	private          boolean              needsRefresh;
	/**
	 * Decides where the playlist comes from: true means the playlist manager loads, expands and
	 * saves it, false means it is built synchronously from the resource arrays.
	 */
	private          boolean              playlistExpandable;
	private          boolean              autoPlayFirst;
	private          boolean              retainingInstance;
	/**
	 * True while the track-info dialog (id 2) is meant to be shown; its OK button and cancel clear
	 * it, and it is saved so the dialog content can be refilled after recreation.
	 */
	boolean                               showingTrackInfo;
	/**
	 * Vertical scroll of the track-info dialog, captured from the live view in onSaveInstanceState
	 * and reapplied when the description is shown; reset to 0 for each newly fetched track.
	 */
	int                                   trackInfoScrollY;

	/**
	 * Background reconciliation run, replaced on each service connect or cache load and cancelled
	 * in onStop.
	 */
	private          CacheSyncTask        cacheSyncTask;
	/**
	 * Passed to AppUtils.getAppName when share text would otherwise be empty; it stays -1 in this
	 * class.
	 */
	int                                   fallbackIndex = -1;
    private          Playlist             playlist;
	/**
	 * Item whose details are being fetched behind the progress dialog (id 3). It is saved as a
	 * Parcelable so the fetch can restart after recreation, and cleared once the result dialog is
	 * shown or the fetch is cancelled.
	 */
	AudioItem                             pendingItem;
	private          CacheSnapshot        cacheSnapshot;
	/**
	 * Sound action waiting for permission (1 ringtone, 2 notification, 3 alarm) and its list
	 * position; both return to -1 once the request finishes, is declined or is cancelled.
	 */
	private          int                  pendingAction = -1;
	private          int                  pendingTrack = -1;
    /**
     * Compared by isNewBadHtml: a live stream whose URI equals this value is not queried again and
     * gets empty info. A stream lookup that returns a result clears it.
     */
    volatile         String               lastBadHtml;

	/**
	 * Last message put in the track title view; saved and reapplied in onCreate.
	 */
	private          String               statusText;
	private          TextView             trackTitleView;
	private          View                 trackInfoView;
	/**
	 * Texts for the track-info dialog sections; a null or empty value hides that section's
	 * heading, divider and text in onPrepareDialog.
	 */
	String                                infoTitle;
	String                                infoAlbum;
	String                                infoArtist;
	String                                infoYear;
	String                                infoShoutcast;
	String                                infoDescription;
    private          SeekBar              seekBar;
    private          TextView             currentTimeView;
    private          PlayMode           playerType        = PlayMode.STREAM;
	/**
	 * One toast reused by setRepeatMode, so repeated taps replace the message instead of queuing
	 * new toasts.
	 */
	private          Toast                toast             = null;
	private          int                  flagsMask         = -536870913;
	private          int                  flagsMaskAlt      = -536870913;
	private          int                  lastIndex;
	/**
	 * Running info fetch; cancelled when the progress dialog is cancelled or in onDestroy.
	 */
	TrackInfoTask                         pendingTask;

	/**
	 * Bound means the connection callback has fired; Requested means bindService was already
	 * called, so onStart does not bind twice while a connection is pending. Both are cleared
	 * together when unbinding.
	 */
	private          boolean              audioServiceBound        = false;
    private          boolean              audioBindRequested       = false;
    private          boolean              cacheBound;
    private          boolean              cacheBindRequested;
	/**
	 * Switches for the context menu. The three sound options are never added by
	 * onCreateItemContextMenu, and their handlers in onContextItemSelected check the same flags.
	 */
	private          boolean              canSetRingtone    = false;
	private          boolean              canSetNotification = false;
	private          boolean              canSetAlarm       = false;
	private          boolean              canShare          = true;
	/**
	 * Read in onCreateOptionsMenu to keep the Share item pinned as an action or remove it.
	 */
	private          boolean              showShareAction   = true;
    private          boolean              blinkOn           = false;
    /**
     * Taken from the binders in the connection callbacks; null until connected, and cacheService
     * is nulled again in onStop.
     */
    private          AudioService         audioService;
	private          AudioCacheService    cacheService;
	private          LocalBroadcastManager localBroadcastManager;
	private          AudioServiceReceiver audioServiceReceiver;
	private          SetRingtoneReceiver  ringtoneReceiver;
	private          PlaylistManagerReceiver
														  playlistReceiver;
	private          AudioCacheServiceReceiver
														  cacheServiceReceiver;
	/**
	 * Main-thread handler used to move dialog changes out of onPrepareDialog and out of task
	 * callbacks.
	 */
	private final    Handler              handler       = new Handler();
	/**
	 * Shared by every instance of this screen; shouldShowAds asks it with the key "none".
	 */
	private          static AndromoActivity.AdGate adGate = new AndromoActivity.AdGate();
	private          int                  lastRotation  = -1;
    /**
     * Static switch that lets the download and download-and-play options appear in the context
     * menu.
     */
    private          static boolean       showDownloadOptions = true;
    /**
     * Track index from the AutoPlayTrack extra, -1 when none. refreshList or the audio connection
     * consumes it, whichever first has both a playlist and the service.
     */
    private          int                  autoPlayIndex = -1;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
        
		setActivityTitle(R.string.Podcast24906_activity_title);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

		boolean isDialogOpen = false;

		// Restore dialog and refresh state. isDialogOpen becomes true when the info dialog was
		// showing or an info fetch was pending, which changes the max age passed to loadPlaylist
		// below.
		if(savedInstanceState != null) {
            boolean flag = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = flag;
			isDialogOpen = flag;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if(pendingItem != null) {
				isDialogOpen = true;
			}
            infoTitle = savedInstanceState.getString("TrackInfoTitle");
            infoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            infoArtist = savedInstanceState.getString("TrackInfoArtist");
            infoYear = savedInstanceState.getString("TrackInfoYear");
            infoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
	        infoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if(statusText != null) {
				setStatusText(statusText);
			}
			// A saved true means the spinner still has to start once the Refresh item exists.
			refreshing = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needsRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();
		if(intent != null) {
			// -1 when the launching intent did not ask for a track.
			autoPlayIndex = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayFirst = false;

		// When the playlist manager is not already loading, the source is decided now; otherwise
		// the restored state is kept and the receiver waits for the manager's broadcasts.
		if(!Podcast24906_PlaylistManager.isLoading(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Podcast24906_track_types,
			                                R.array.Podcast24906_track_files);

			if(playlistExpandable) {
				needsRefresh = true;
				// Asks the manager for the saved playlist with a max age of 86,400,000 ms (1000 ×
				// 60 × 60 × 24, one day), or 0 when a dialog was open before recreation. The
				// receiver handles PLAYLIST_LOADED and PLAYLIST_NOT_LOADED.
				loadPlaylist(isDialogOpen ? 0L : 1000L * 60L * 60L * 24L);
			}
			else {
				// Non-expandable: the Playlist is built from the file, title, description and type
				// arrays in manual order with repeat off, and shown at once without any manager
				// round trip.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.path = "Podcast24906/podcast_playlist_407387_214224_24906";
				Playlist.PlaylistExpander builder = expander.fromResources(this,
						R.array.Podcast24906_track_files,
						R.array.Podcast24906_track_titles,
						R.array.Podcast24906_track_descriptions,
						R.array.Podcast24906_track_types);
				builder.source = PlaylistSource.MANUAL;
				builder.shuffleMode = currentShuffleMode();
				builder.repeatMode = RepeatMode.OFF;
				builder.itemClassName = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24906_Episode";
				playlist = builder.build();

				refreshList();
			}
		}
		else {
			// A fresh launch while the manager is busy still has to decide whether Refresh is
			// offered; a restored one already has these flags from the bundle.
			if(savedInstanceState == null) {
				needsRefresh = Playlist.isExpandable(this, R.array.Podcast24906_track_types,
				                          R.array.Podcast24906_track_files);
				playlistExpandable = needsRefresh;
			}

			// The spinner is shown only while an expansion runs, not for a plain load.
			if(Podcast24906_PlaylistManager.isExpanding(this)) {
				showRefreshSpinner();
			}
		}

		// Hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		// The display can be null, in which case lastRotation keeps -1.
		Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if(display != null) {
			lastRotation = display.getRotation();
		}
	}

	@Override protected final
	void setContentLayout() {
		setContentView(R.layout.audio_main);
	}

	@Override public final
	void loadAds() {
		super.loadAds();
		// Reloads the banner into the same container that onCreate fills.
		AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override protected
	void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// Returning to a stopped screen: an EXPANDED manager status runs expansion again, SAVED
		// reloads with the one-day max age, and any other status leaves the list unchanged.
		if(playlistExpandable) {
			AdLoader.reset();
			PlaylistStatus status = Podcast24906_PlaylistManager.readStatus(this);
			if(status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			}
			else if(status == PlaylistStatus.SAVED) {
				loadPlaylist(1000L * 60L * 60L * 24L);
			}
		}
	}

	@Override public
	void onResume() {
		super.onResume();
	}

	@Override public
	void onPause() {
		super.onPause();

		// Scroll position and playback state are written on every pause, so restoreScrollPosition
		// finds them when the list is rebuilt.
		saveScrollPosition();
		retainingInstance = false;
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// Written only when set; onCreate treats its presence as a pending info dialog.
		if(pendingItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the live dialog view, since trackInfoScrollY is not
		// updated while the user scrolls.
		if(showingTrackInfo && trackInfoView != null) {
			View sv = trackInfoView.findViewById(R.id.scrollview);
			if(sv != null) {
				trackInfoScrollY = sv.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", infoTitle);
		outState.putString("TrackInfoAlbum", infoAlbum);
		outState.putString("TrackInfoArtist", infoArtist);
		outState.putString("TrackInfoYear", infoYear);
		outState.putString("TrackInfoShoutcast", infoShoutcast);
		outState.putString("TrackInfoDescription", infoDescription);
		outState.putBoolean("StartProgressWhenActionReady", refreshing);
		outState.putBoolean("NeedRefreshAction", needsRefresh);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_list_options_menu, menu);

		// When sharing is enabled the Share item is pinned as an action with its icon; otherwise
		// it is removed from the menu.
		if(showShareAction) {
			MenuItem item = menu.findItem(R.id.share);
			if(item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			}
			if(item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				item.setIcon(R.drawable.ic_share_black_24dp);
			}
		}
		else {
			menu.removeItem(R.id.share);
		}

		// The Refresh item exists only for expandable playlists. Its reference is kept so
		// showRefreshSpinner and stopRefresh can expand and collapse it, and a spinner requested
		// before the menu existed is started here.
		if(needsRefresh) {
			refreshItem = menu.findItem(R.id.refresh);
			if(refreshing) {
				showRefreshSpinner();
			}
		}
		else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

        return super.createOptionsMenu(inflater, menu);
    }

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Go-to-current is visible only when the audio service holds this same playlist and that
		// playlist has a current index; supportInvalidateOptionsMenu calls after connects and
		// loads rerun this check.
		MenuItem gotoCurrentItem = menu.findItem(R.id.goto_current_track);
		if(gotoCurrentItem != null) {
			boolean playingThisList = false;
			int trackIndex = -1;
			if(playlist != null && audioService != null) {
				playingThisList = playlist.isSamePlaylist(audioService.getPlaylist());
				trackIndex = playlist.getCurrentIndex();
			}
			gotoCurrentItem.setVisible(playingThisList && (trackIndex != -1));
		}

		return super.onPrepareOptionsMenu(menu);
	}
    
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Stays true for items acted on here; false passes the item to the base activity.
		boolean handled = true;
		
		switch(item.getItemId()) {
			case R.id.preferences: {
				Intent intent = new Intent(this, PodcastPreferences.class);
				startActivity(intent);
				break;
			}

			case R.id.goto_current_track: {
				boolean playingThisList = false;
				Intent intent = null;
				int trackIndex = -1;
				if(playlist != null && audioService != null) {
					playingThisList = playlist.isSamePlaylist(audioService.getPlaylist());
					trackIndex = playlist.getCurrentIndex();
				}
				// The same check as onPrepareOptionsMenu is repeated because the service or the
				// current index may have changed since the menu was drawn.
				if(!playingThisList || trackIndex == -1) {
					Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				}
				else {
					// The playlist is placed in the manager's current slot before the episode
					// screen starts, as onItemClick also does. CLEAR_TOP closes anything above an
					// existing episode screen in the task.
					intent = new Intent(this, Podcast24906_Episode.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					intent.putExtra("TRACK_INDEX", trackIndex);
					Podcast24906_PlaylistManager.setCurrentPlaylist(playlist);
					startActivity(intent);
				}
				break;
			}

			case R.id.refresh: {
				// Scroll is saved first because the expanded playlist rebuilds the list and
				// refreshList restores the saved position.
				saveScrollPosition();
				expandPlaylist();
				Analytics.logEvent("Podcast", "Refresh", "Podcast24906");
				break;
			}

			case R.id.shuffle_mode_on: {
				handled = false;
				break;
			}

			case R.id.shuffle_mode_off: {
				handled = false;
				break;
			}

			// Repeat items only act when a playlist exists; otherwise they fall through to the
			// base activity.
			case R.id.repeat_mode_off: {
				if(playlist != null) {
					setRepeatMode(RepeatMode.OFF, null);
				}
				else {
					handled = false;
				}
				break;
			}

			case R.id.repeat_mode_single: {
				if(playlist != null) {
					setRepeatMode(RepeatMode.ONE_TRACK, null);
				}
				else {
					handled = false;
				}
				break;
			}

			case R.id.repeat_mode_all: {
				if(playlist != null) {
					setRepeatMode(RepeatMode.ALL_TRACKS, null);
				}
				else {
					handled = false;
				}
				break;
			}

			case R.id.share: {
				// Share text is chosen in order: the service's now-playing text plus its item URI
				// while the service is active, then describeItem for the local current item, then
				// a listening-to line with the app name. E.g. now-playing text "Sermon" and URI u
				// give the listening_to string for "Sermon" followed by a space and u; a text
				// equal to no_track is skipped and only u remains.
				String url = "";
				if(audioService != null && audioService.isActive()) {
					String title = audioService.getNowPlayingText();
					if(title != null && title.length() > 0 
							&& !title.equals(getString(R.string.no_track))) {
						url = getString(R.string.listening_to, title);
					}
					AudioItem pis = audioService.getCurrentItem();
					if(pis != null) {
						if(url.length() > 0) {
                            url += " ";
						}
						url += pis.uri;
					}
				} else if(playlist != null && playlist.getCurrentIndex() != -1) {
                    url = describeItem(playlist.getCurrentItem());
				}
				if(url.length() == 0) {
					url = getString(R.string.listening_to, AppUtils.getAppName(this, fallbackIndex));
				}
				Intent sendIntent = new Intent(Intent.ACTION_SEND);
				sendIntent.setType("text/plain");
				sendIntent.putExtra(Intent.EXTRA_TEXT, url);
				startActivity(sendIntent);
				break;
			}

			case R.id.stop: {
				if(audioService != null) {
					// Stop is sent through startService with the service's own stop action rather
					// than a direct method call.
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				break;
			}

			default: {
				handled = false;
				break;
			}
		}
		
		return handled || super.onOptionsItemSelected(item);
	}

	@Override
	public void onStart() {
		super.onStart();
		// Play mode is re-read from preferences each time the screen becomes visible.
		playerType = PodcastPreferences.getPlayMode(this);

		// Binding with a START intent carrying player type 2; audioConnection fills audioService
		// when the binder arrives.
		if(!audioServiceBound && !audioBindRequested) {
            audioBindRequested = true;
			Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.START", null, this,
					AudioService.class);
			intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}
        // The cache service is both started and bound, with BIND_IMPORTANT, so it keeps running
        // after onStop unbinds it. An already bound service just reselects the shared cache file
        // and merges this podcast's cache file again.
        if(!cacheBound && !cacheBindRequested) {
            cacheBindRequested = true;
            Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.START", null,
                    getApplicationContext(), AudioCacheService.class);
            startService(intent);
            bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        }
        else if(cacheBound && cacheService != null) {
            cacheService.selectCache("audio_cache.dat");
            cacheService.loadAndMerge("Podcast24906_cache.dat");
        }

		// Each receiver is registered only when onStop has cleared it, so every registration is
		// matched by exactly one unregister.
		if(cacheServiceReceiver == null) {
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
			if(cacheServiceReceiver != null) {
				localBroadcastManager.registerReceiver(cacheServiceReceiver, intentFilter);
			}
		}

		if(audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.STATE_CHANGED");
			filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.POSITION_CHANGED");
			filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.TRACK_CHANGED");
			filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if(audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}

		if(ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.RINGTONE_SET");
			filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if(ringtoneReceiver != null)
			{
				localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}

		if(playlistReceiver == null)
		{
			IntentFilter filter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24906.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24906.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24906.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24906.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24906.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if(playlistReceiver != null) {
				localBroadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}
	}

	@Override protected
	void onUserLeaveHint() {
	}

	@Override
	public void onStop() {
		super.onStop();

		// Expandable playlists are saved on each stop unless the manager is already saving.
		if(playlistExpandable && !Podcast24906_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
        // The sync task reads both services, so it is cancelled before they are unbound.
        if(cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if(audioServiceBound) {
            unbindService(audioConnection);
            audioServiceBound = false;
            audioBindRequested = false;
        }
		// The adapter drops its cache reference before the cache service goes away.
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		if(adapter != null) {
			adapter.setCache((CacheSnapshot) null);
		}
        // The save is requested while cacheService still points at the bound service; it is nulled
        // just below.
        AudioCacheService.requestSaveCache(this, cacheService);
        if(cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBindRequested = false;
            cacheService = null;
        }

		if(cacheServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(cacheServiceReceiver);
			cacheServiceReceiver = null;
		}
		if(audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if(ringtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if(playlistReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// Lazily found views are dropped and looked up again next time they are needed.
		trackTitleView = null;
		seekBar = null;

		// Collapses any spinner and clears the pending-spinner flag.
		stopRefresh();
	}

	@Override
	public void onDestroy() {
		if(pendingTask != null) {
			pendingTask.cancel(true);
			pendingTask = null;
		}
		pendingItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch(id) {
	        case 2: {
		        LayoutInflater inflater = LayoutInflater.from(this);
		        // trackInfoView is kept so onPrepareDialog and onSaveInstanceState can reach its
		        // text fields and scroll view.
		        trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

		        dialog = new android.support.v7.app.AlertDialog.Builder(this)
				        .setTitle(R.string.track_info_dialog_title)
				        .setView(trackInfoView)
				        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					        public
					        void onClick(DialogInterface dialog, int id) {
						        // Both ways of closing clear the flag, so the dialog is not
						        // rebuilt after recreation.
						        showingTrackInfo = false;
					        }
				        })
				        .setOnCancelListener(new DialogInterface.OnCancelListener() {
					        public
					        void onCancel(DialogInterface dialog) {
						        showingTrackInfo = false;
					        }
				        }).create();
		        break;
	        }

	        case 3: {
		        ProgressDialog dlg = new ProgressDialog(this);
		        dialog = dlg;
		        dlg.setMessage(getString(R.string.getting_track_info));
		        dlg.setIndeterminate(true);
		        dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
			        public
			        void onCancel(DialogInterface dialog) {
				        // Cancelling the progress dialog abandons the fetch. removeDialog discards
				        // the cached dialog, so the next showDialog(3) creates it afresh and
				        // onPrepareDialog starts a new fetch.
				        if(pendingTask != null) {
					        pendingTask.cancel(true);
					        pendingTask = null;
					        pendingItem = null;
					        removeDialog(3);
				        }
			        }
		        });
		        break;
	        }

	        default: {
		        dialog = super.onCreateDialog(id);
		        break;
	        }
        }

		return dialog;
	}

	@Override protected
	void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		switch(id) {
			// Fills the info view from the info fields. Artist, album, year, stream status and
			// description are each shown only when non-empty; otherwise the heading, divider line
			// and text of that section are all set GONE.
			case 2: {
				if(showingTrackInfo && trackInfoView != null) {
					TextView tv;

					tv = (TextView) trackInfoView.findViewById(R.id.title_text);
					if(tv != null) {
						// A null or empty title shows the no-title placeholder instead.
						tv.setText(infoTitle != null && infoTitle.length() > 0 ? infoTitle : getString(R.string
								.track_has_no_title));
					}

					View view = trackInfoView.findViewById(R.id.artist_heading);
					View line = trackInfoView.findViewById(R.id.artist_line);
					tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
					if(infoArtist != null && infoArtist.length() > 0) {
						if(view != null) {
							view.setVisibility(View.VISIBLE);
						}
						if(line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if(tv != null) {
							tv.setText(infoArtist);
							tv.setVisibility(View.VISIBLE);
						}
					}
					else {
						if(view != null) {
							view.setVisibility(View.GONE);
						}
						if(line != null) {
							line.setVisibility(View.GONE);
						}
						if(tv != null) {
							tv.setVisibility(View.GONE);
						}
					}

					view = trackInfoView.findViewById(R.id.album_heading);
					line = trackInfoView.findViewById(R.id.album_line);
					tv = (TextView) trackInfoView.findViewById(R.id.album_text);
					if(infoAlbum != null && infoAlbum.length() > 0) {
						if(view != null) {
							view.setVisibility(View.VISIBLE);
						}
						if(line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if(tv != null) {
							tv.setText(infoAlbum);
							tv.setVisibility(View.VISIBLE);
						}
					}
					else {
						if(view != null) {
							view.setVisibility(View.GONE);
						}
						if(line != null) {
							line.setVisibility(View.GONE);
						}
						if(tv != null) {
							tv.setVisibility(View.GONE);
						}
					}

					view = trackInfoView.findViewById(R.id.year_heading);
					line = trackInfoView.findViewById(R.id.year_line);
					tv = (TextView) trackInfoView.findViewById(R.id.year_text);
					if(infoYear != null && infoYear.length() > 0) {
						if(view != null) {
							view.setVisibility(View.VISIBLE);
						}
						if(line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if(tv != null) {
							tv.setText(infoYear);
							tv.setVisibility(View.VISIBLE);
						}
					}
					else {
						if(view != null) {
							view.setVisibility(View.GONE);
						}
						if(line != null) {
							line.setVisibility(View.GONE);
						}
						if(tv != null) {
							tv.setVisibility(View.GONE);
						}
					}

					view = trackInfoView.findViewById(R.id.shoutcast_heading);
					line = trackInfoView.findViewById(R.id.shoutcast_line);
					tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if(infoShoutcast != null && infoShoutcast.length() > 0) {
						if(view != null) {
							view.setVisibility(View.VISIBLE);
						}
						if(line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if(tv != null) {
							tv.setText(infoShoutcast);
							tv.setVisibility(View.VISIBLE);
						}
					}
					else {
						if(view != null) {
							view.setVisibility(View.GONE);
						}
						if(line != null) {
							line.setVisibility(View.GONE);
						}
						if(tv != null) {
							tv.setVisibility(View.GONE);
						}
					}

					view = trackInfoView.findViewById(R.id.description_heading);
					line = trackInfoView.findViewById(R.id.description_line);
					tv = (TextView) trackInfoView.findViewById(R.id.description_text);
					if(infoDescription != null && infoDescription.length() > 0) {
						if(view != null) {
							view.setVisibility(View.VISIBLE);
						}
						if(line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if(tv != null) {
							tv.setText(infoDescription);
							tv.setVisibility(View.VISIBLE);
                            final ScrollView sv = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
							if(sv != null) {
								// Posted so the saved offset is applied after the new text is laid
								// out; scrolling earlier could be limited by the old content
								// height.
								sv.post(new Runnable() {
									public void run() {
										sv.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					}
					else {
						if(view != null) {
							view.setVisibility(View.GONE);
						}
						if(line != null) {
							line.setVisibility(View.GONE);
						}
						if(tv != null) {
							tv.setVisibility(View.GONE);
						}
					}
				}
				break;
			}

			// Showing the progress dialog starts a fetch for pendingItem: live streams use
			// StreamInfoTask, asset items AssetInfoTask, anything else RemoteInfoTask. Each
			// listener removes this dialog and opens the info dialog with the result.
			case 3: {
                final AudioItem item = pendingItem;
                if(item != null) {
                    if(item.type.isLiveStream()) {
                        // A stream whose URI equals lastBadHtml is not queried again and is shown
                        // with empty info.
                        if(isNewBadHtml(item.uri)) {
                            pendingItem = item;
	                        TrackInfoTask.Listener callbacks = new TrackInfoTask.Listener() {
		                        public void onTrackInfo(TrackInfo2 result)
		                        {
			                        removeDialog(3);

			                        if(result != null) {
			                            // A result clears lastBadHtml, so that stream may be
			                            // queried again later.
			                            lastBadHtml = null;
			                        }

			                        showTrackInfoDialog(item, result);
		                        }
	                        };
                            StreamInfoTask task = new StreamInfoTask(callbacks);
                            pendingTask = task;
                            task.execute(item.uri);
                        }
                        else {
                            showTrackInfoDialog(item, TrackInfo2.empty());
                        }
                    }
                    else {
                        pendingItem = item;
                        TrackInfoTask.Listener callbacks = new TrackInfoTask.Listener() {
	                        public void onTrackInfo(TrackInfo2 result)
	                        {
		                        removeDialog(3);

		                        showTrackInfoDialog(item, result);
	                        }
                        };
                        final String path = item.uri;
                        if(item.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(callbacks);
                            pendingTask = task;
                            try {
	                            // Asset paths are relative to the playlist folder when one is set,
	                            // e.g. folder "audio" and path "ep1.mp3" open "audio/ep1.mp3"; an
	                            // empty folder leaves the path as is.
	                            String fileName = path;
	                            String audioFolder = playlist != null ? playlist.folder : null;
	                            if(audioFolder != null && ! "".equals(audioFolder)) {
		                            fileName = audioFolder + "/" + fileName;
	                            }
                                AssetFileDescriptor fd = getAssets().openFd(fileName);
                                task.execute(fd);
                            }
                            catch(IOException e) {
                                // On failure the dialog swap is posted to the handler rather than
                                // done inside this prepare call for the same dialog; the info
                                // dialog still opens, with only the title.
                                e.printStackTrace();
                                pendingTask = null;
                                pendingItem = null;
                                if(handler != null) {
                                    handler.post(new Runnable() {
                                        public void run() {
                                            removeDialog(3);
                                            showTrackInfoDialog(item, null);
                                            Toast.makeText(Podcast24906.this,
                                                    getString(R.string.error_getting_file_info, path),
                                                    Toast.LENGTH_SHORT).show();
                                        }
                                    });
                                }
                            }
                        }
                        else {
                            RemoteInfoTask task = new RemoteInfoTask(callbacks);
                            pendingTask = task;
                            task.execute(path);
                        }
                    }
                }
                else {
                    // With no pending item there is nothing to fetch, so the progress dialog is
                    // closed and a toast shown, again posted out of the prepare call.
                    if(handler != null) {
                        handler.post(new Runnable() {
                            public void run() {
                                removeDialog(3);
                                Toast.makeText(Podcast24906.this,
                                        R.string.no_info_available, Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                }
                break;
			}
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Request codes equal the pending action: 1 ringtone, 2 notification, 3 alarm. A granted
		// first result applies that sound to pendingTrack, a denial does nothing, and for every
		// code both pending values are reset afterwards.
		switch(requestCode) {
			case 1:
				if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingTrack, RingtoneManager.TYPE_RINGTONE);
				}
				break;

			case 2:
				if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingTrack, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;

			case 3:
				if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingTrack, RingtoneManager.TYPE_ALARM);
				}
				break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingAction = -1;
		pendingTrack = -1;
	}

    @Override
    public void onClick(View view) {
        if(view != null) {
            int id = view.getId();

            // Play hands this playlist to the service and starts its current index, or index 0
            // when there is no playlist.
            if(id == R.id.play) {
                if(audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;

                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX",
                            (playlist != null) ? playlist.getCurrentIndex() : 0);
					intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
                    startService(intent);
					Analytics.logEvent("Podcast", "Play", "Podcast24906");
                }
            } else if(id == R.id.pause) {
                if(audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if(id == R.id.stop) {
                if(audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
			} else if(id == R.id.prev) {
				// When the service plays this list the service moves the track; otherwise only the
				// local current index moves and the list is redrawn to show it.
				if(isPlayingThisPlaylist()) {
					Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(intent);
				}
				else if(playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if(adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if(id == R.id.next) {
				if(isPlayingThisPlaylist()) {
					Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(intent);
				}
				else if(playlist != null) {
					playlist.next(AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if(adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if(id == R.id.indicator_shuffle) {
				ShuffleMode shuffleMode = currentShuffleMode();
				if(shuffleMode == ShuffleMode.SEQUENTIAL) {
					shuffleMode = ShuffleMode.SHUFFLE;
				}
				else {
					shuffleMode = ShuffleMode.SEQUENTIAL;
				}
			} else if(id == R.id.indicator_repeat) {
                // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, starting from OFF
                // when there is no playlist, with a toast naming the new mode.
                RepeatMode repeatMode = playlist != null ? playlist.repeatMode : RepeatMode.OFF;

                switch(repeatMode) {
                    case OFF: {
                        setRepeatMode(RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    }
                    case ONE_TRACK: {
                        setRepeatMode(RepeatMode.ALL_TRACKS,
						              getString(R.string.repeating_all_songs));
                        break;
                    }
                    case ALL_TRACKS: {
                        setRepeatMode(RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;
                    }
                }
			}
        }
    }

	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int pos) {
		if(playlist == null || !playlist.isValidIndex(pos)) {
			return;
		}
		AudioItem item = playlist.getItem(pos);
		if(item != null) {
			menu.setHeaderTitle(item.title);
		}
		else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}
		if(cacheService != null) {
			boolean canPlay = false;
			if(item != null) {
				canPlay = item.isDownloadable();
			}
			// Download branch for downloadable remote items not yet cached; item is non-null here
			// because canPlay could only become true from it.
			if(canPlay && !item.isLocalFile()
					&& !cacheService.isCached(item.uri)) {
				// Download options need a status other than QUEUED, DOWNLOADING, DOWNLOADED or
				// PLAYING, and download-and-play is also held back while STREAMING. E.g. an
				// untouched item gets both entries, a streaming one only plain download.
				if(showDownloadOptions) {
					String uri = item.uri;
					canPlay = false;
					if(cacheService != null)
					{
						CacheStatus status = cacheService.getStatus(uri);
						if(status != CacheStatus.QUEUED
								&& status != CacheStatus.DOWNLOADING
								&& status != CacheStatus.DOWNLOADED
								&& status != CacheStatus.PLAYING)
						{
							canPlay = true;
						}
					}

					if(canPlay) {
						if(cacheService.getStatus(item.uri)
								!= CacheStatus.STREAMING) {
							menu.add(11, pos, 0,
								R.string.audio_context_menu_download_and_play);
						}
						menu.add(12, pos, 0,
								R.string.audio_context_menu_download);
					}
				}
				// Cancel appears only while the item is downloading.
				String uri = item.uri;
				canPlay = false;
				if(cacheService != null
						&& cacheService.getStatus(uri)
						== CacheStatus.DOWNLOADING)
				{
					canPlay = true;
				}
				if(canPlay) {
					menu.add(13, pos, 0,
							R.string.audio_context_menu_cancel_download);
				}
				// Stream appears unless the item is already streaming, downloading, downloaded or
				// playing.
				String trackUri = item.uri;
				boolean canStream = false;
				if(cacheService != null) {
					CacheStatus status = cacheService.getStatus(trackUri);
					if(status != CacheStatus.STREAMING
							&& status != CacheStatus.DOWNLOADING
							&& status != CacheStatus.DOWNLOADED
							&& status != CacheStatus.PLAYING)
					{
						canStream = true;
					}
				}
				if(canStream) {
					menu.add(14, pos, 0,
							R.string.audio_context_menu_stream);
				}
				// This row counts as playing when the service holds this playlist and its current
				// index is pos.
				boolean playingThisItem = false;
				if(audioService != null) {
					if(playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(pos)) {
						playingThisItem = true;
					}
				}
				if(playingThisItem && audioService.isPlaying()) {
					menu.add(16, pos, 0,
							R.string.audio_context_menu_pause);
				}
				// Stop needs the service playing or paused, and rewind a position above 0. For
				// rows that are not playing, rewind appears when the cache holds progress above 0.
				if(playingThisItem
						&& (audioService.isPlaying() || audioService.isPaused())) {
					menu.add(17, pos, 0, R.string.audio_context_menu_stop);

					if(audioService != null && audioService.getPosition() > 0) {
						menu.add(18, pos, 0, R.string.audio_context_menu_rewind);
					}
				}
				else if(cacheService.getProgress(item.uri) > 0) {
					menu.add(18, pos, 0, R.string.audio_context_menu_rewind);
				}
			}
			else {
				// Cached, local or non-downloadable items: play unless this row is already
				// playing, pause while playing or preparing, stop unless stopped, rewind as above,
				// and delete when a cached copy exists. The state comes from the playlist, not the
				// service.
				boolean playingThisItem = false;
				if(audioService != null) {
					if(playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(pos)) {
						playingThisItem = true;
					}
				}
				PlaybackState playbackState = playlist.playbackState;
				if(!playingThisItem
						|| playbackState != PlaybackState.Playing) {
					menu.add(15, pos, 0,
							R.string.audio_context_menu_play);
				}
				if(playingThisItem) {
					if(playbackState == PlaybackState.Playing
							|| playbackState == PlaybackState.Preparing) {
						menu.add(16, pos, 0, R.string.audio_context_menu_pause);
					}
					if(playbackState != PlaybackState.Stopped) {
						menu.add(17, pos, 0, R.string.audio_context_menu_stop);
					}
					if(audioService != null && audioService.getPosition() > 0) {
						menu.add(18, pos, 0, R.string.audio_context_menu_rewind);
					}
				}
				else if(cacheService.getProgress(item.uri) > 0) {
					menu.add(18, pos, 0, R.string.audio_context_menu_rewind);
				}
				if(item != null && cacheService.isCached(item.uri)) {
					menu.add(19, pos, 0,
							R.string.audio_context_menu_delete);
				}
			}
		}
		// Share is added last for any valid row, with or without a cache service.
		if(canShare) {
			menu.add(4, pos, 0, R.string.audio_context_menu_share);
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int position = item.getItemId();
		if(position != -1) {
			Intent intent;
			String address;
			switch(item.getGroupId()) {
				// Sound actions first need write-settings access on API 23 and later, then storage
				// permission; both paths record the action and position as pending.
				case 1:
					if(canSetRingtone) {
						if(canWriteSettings()) {
							requestStoragePermission(1, position);
						}
						else {
							requestWriteSettingsPermission(1, position);
						}
					}
					break;

				case 2:
					if(canSetNotification) {
						if(canWriteSettings()) {
							requestStoragePermission(2, position);
						}
						else {
							requestWriteSettingsPermission(2, position);
						}
					}
					break;

				case 3:
					if(canSetAlarm) {
						if(canWriteSettings()) {
							requestStoragePermission(3, position);
						}
						else {
							requestWriteSettingsPermission(3, position);
						}
					}
					break;

				case 4:
					// Shares the describeItem text for the chosen row as plain text, with toasts
					// when the row or playlist is missing.
					if(canShare) {
						address = null;
						intent = null;
						if(playlist != null) {
							AudioItem audioItem = playlist.getItem(position);
							if(audioItem != null) {
								address = describeItem(audioItem);
								if(address.length() == 0) {
									address = getString(R.string.listening_to,
											AppUtils.getAppName(this, fallbackIndex));
								}
								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, address);
							}
							else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item,
								               Toast.LENGTH_LONG).show();
							}
						}
						else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
									.show();
						}
						if(intent != null) {
							startActivity(intent);
						}
					}
					break;

				case 6:
					if(playlist != null) {
						AudioItem audioItem = playlist.getItem(position);
						if(audioItem != null) {
							// Track info: the item is remembered and the progress dialog opened;
							// its prepare step starts the fetch.
							pendingItem = audioItem;
							showDialog(3);
						}
					}
					break;

				// Download and play: builds a PendingIntent that plays this row and hands it to
				// the cache service, directly when bound, otherwise through a DOWNLOAD intent.
				// Live streams and non-downloadable items are skipped.
				case 11:
					if(playlist != null) {
						AudioItem playlistItem = playlist.getItem(position);
						if(playlistItem != null && playlistItem.isDownloadable() && !playlistItem.type.isLiveStream()) {
                            // A fresh request code keeps this PendingIntent apart from earlier
                            // ones for other rows, since intents differing only in extras would
                            // otherwise match.
                            int id = RequestCodes.next();
							PendingIntent pendingIntent = createPlayPendingIntent(this, playlist, position,
							                                                      playlistItem.title, id);
							if(pendingIntent != null) {
								if(cacheService != null) {
									cacheService.startDownloadWithAutoplay(playlistItem.uri, false,
									                                       true, pendingIntent);
								}
								else {
									intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD", null,
									                    getApplicationContext(),
									                    AudioCacheService.class);
									intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", playlistItem.uri);
									intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", true);
									intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY_INTENT", pendingIntent);
									startService(intent);
								}
								Analytics.logEvent("Podcast", "Play", "Podcast24906");
							}
							else {
								Toast.makeText(this,
								               R.string.error_unable_to_start_audio_service,
								               Toast.LENGTH_LONG).show();
							}
						}
					}
					break;

				// Download only, with autoplay off; the same bound or unbound split as above.
				case 12:
					if(playlist != null) {
						AudioItem audioItem = playlist.getItem(position);
						if(audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
							if(cacheService != null) {
								cacheService.startDownload(audioItem.uri, false);
							}
							else {
								intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD", null,
								                    getApplicationContext(),
								                    AudioCacheService.class);
								intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", audioItem.uri);
								intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", false);
								startService(intent);
							}
						}
					}
					break;

				case 13:
					if(playlist != null && cacheService != null) {
						AudioItem audioItem = playlist.getItem(position);
						if(audioItem != null) {
							cacheService.cancelDownload(audioItem.uri);
						}
					}
					break;

				// Stream and Play both start the row through playTrack.
				case 14:
				case 15:
					playTrack(position);
					Analytics.logEvent("Podcast", "Play", "Podcast24906");
					break;

				// Pause acts only if this row is the service's current track of this playlist;
				// stop below uses the same test.
				case 16:
					if(audioService != null && playlist != null) {
						boolean flag = false;
						if(playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
							flag = true;
						}
						if(flag) {
							audioService.playerType = 2;
							audioService.setActive(true);
							Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this,
							                            audioService.getClass());
							startService(pauseIntent);
						}
					}
					break;

				case 17:
					if(audioService != null && playlist != null) {
						boolean flag = false;
						if(playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
							flag = true;
						}
						if(flag) {
							audioService.playerType = 2;
							audioService.setActive(true);
							Intent stopIntent = new Intent(audioService.getStopAction(), null, this,
							                            audioService.getClass());
							startService(stopIntent);
						}
					}
					break;

				// Rewind: for the playing row the service seeks to 0 and saved progress is
				// cleared; for other rows only saved progress is cleared. The list is redrawn so
				// progress indicators reset.
				case 18:
					if(audioService != null && playlist != null) {
						boolean isCurrent = false;
						boolean rewound = false;
						if(playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
							isCurrent = true;
						}
						if(isCurrent) {
							audioService.playerType = 2;
							audioService.setActive(true);
							audioService.seekTo(0);
							if(cacheService != null) {
								cacheService
										.setProgress(playlist.getUri(position), 0);
							}
							rewound = true;
						}
						else if(cacheService != null) {
							cacheService.setProgress(playlist.getUri(position), 0);
							rewound = true;
						}
						if(rewound) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if(adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;

				// Delete goes to the bound cache service directly, or through a DELETE intent when
				// unbound.
				case 19:
					if(playlist != null) {
						AudioItem audioItem = playlist.getItem(position);
						if(audioItem != null) {
							if(cacheService != null) {
								cacheService.deleteItem(audioItem.uri);
							}
							else {
								intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DELETE", null,
								                    getApplicationContext(),
								                    AudioCacheService.class);
								intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", audioItem.uri);
								startService(intent);
							}
						}
					}
					break;

				default:
					return super.onContextItemSelected(item);
			}

			return true;
		}

		return super.onContextItemSelected(item);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        switch(requestCode) {
            case 50: {
                if(canWriteSettings()) {
                    if(pendingAction != -1 && pendingTrack != -1) {
                        requestStoragePermission(pendingAction, pendingTrack);
                    }
                }
                else {
                    pendingAction = -1;
                    pendingTrack = -1;
                }
                break;
            }
        }
        
		super.onActivityResult(requestCode, resultCode, intent);
	}

	@Override
	protected final
	void applyThemeColors(int index, int previousIndex) {
		// An index of -1 leaves the last index unchanged.
		if(index != -1) {
			lastIndex = index;
		}
	}

	@Override
	protected final boolean isHomeActivity() {
		return false;
	}

	@Override
	public final String[] getActivityClasses() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected final String getActivityType() {
		return "Podcast";
	}

	@Override
	protected final String getActivityTitle() {
		return getString(R.string.Podcast24906_activity_title);
	}

	@Override
	protected final boolean shouldShowAds() {
		return adGate.isAllowed(this, "none");
	}

	/**
	 * Acts on playback broadcasts only while the service plays this playlist: state changes redraw
	 * the list, position changes move the seek bar and time label, and errors go to the status
	 * text.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if(!isPlayingThisPlaylist()) {
				return;
			}

			if("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.STATE_CHANGED".equals(action)) {
				intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.STATE");
				intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 0);

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if(adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.POSITION_CHANGED".equals(action)) {
				if(seekBar != null) {
					// The position arrives as an int extra, defaulting to 0, and TimeFormatter
					// turns it into the label text.
					int newPosition = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_POSITION", 0);
					seekBar.setProgress(newPosition);

					if(currentTimeView == null) {
						currentTimeView = (TextView) findViewById(R.id.time_current);
					}
					if(currentTimeView != null) {
						String time = TimeFormatter.format(newPosition);
						currentTimeView.setText(time);
					}
				}
			} else if("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				
			} else if("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.TRACK_CHANGED".equals(action)) {
				
			} else if("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.ERROR".equals(action)) {
				String message = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.ERROR_MESSAGE");
				if(message != null) {
					setStatusText(message);
				}
			}
		}
	}

	/**
	 * Reconciles every playlist entry's cache record with storage and playback off the main thread
	 * and reports whether anything changed; onPostExecute redraws the list only in that case.
	 */
	final class CacheSyncTask extends AsyncTask
	{
		@Override
		protected void onCancelled() {
		}

		@Override
		protected Object doInBackground(Object[] unusedParams) {
			// Copied into a local so onStop nulling the field during the run does not affect this
			// pass.
			AudioCacheService cacheService = Podcast24906.this.cacheService;
			boolean changed = false;

			if(playlist != null && cacheService != null) {
				boolean isMounted = StorageUtils.isExternalStorageAvailable();
				// Queued downloads are restarted only when downloads are currently allowed.
				boolean isForeground = StorageUtils.isDownloadAllowed();

				if(audioService != null) {
					boolean playingCurrentItem = playlist.isSamePlaylist(audioService.getPlaylist());
					// When another playlist is playing, currentItem is the empty item, so no row
					// counts as current.
					AudioItem currentItem = playingCurrentItem ? audioService.getCurrentItem() : AudioItem.empty();

					int count = playlist.size();

					for(int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = playlist.getItem(i);
						if(item == null) {
							continue;
						}
						String uri = item.uri;
						boolean isCurrentItem = item.isSameAs(currentItem);

						// For a cached entry: an available file that vanished, or unmounted
						// storage, marks it unavailable; a DOWNLOADED but unavailable entry
						// becomes available again if its file exists, otherwise it reverts to
						// NONE.
						if(cacheService.isCached(uri)) {
							CacheItem cacheItem = cacheService.getItem(uri);
							if(cacheItem.available) {
								if(!(isMounted && cachedFileExists(cacheItem.fileName))) {
									cacheService.setAvailable(uri, false);
									changed = true;
								}
							}
							else {
								if(cacheItem.status == CacheStatus.DOWNLOADED) {
									if(isMounted && cachedFileExists(cacheItem.fileName)) {
										cacheService.setAvailable(uri, true);
									}
									else {
										cacheService.setStatus(uri, CacheStatus.NONE);
									}
									changed = true;
								}
							}
							// PLAYING or STREAMING marks left on rows that are not the service's
							// current track become STOPPED.
							CacheStatus status = cacheItem.status;
							if(isForeground && status == CacheStatus.QUEUED) {
								if(item.isDownloadable() && !item.type.isLiveStream()) {
									cacheService.startDownload(item.uri, false);
								}
							}
							else if(status == CacheStatus.PLAYING
									|| status == CacheStatus.STREAMING) {
								if(!playingCurrentItem || !isCurrentItem) {
									cacheService.setStatus(uri, CacheStatus.STOPPED);
									changed = true;
								}
							}
						}
						// The current track's status is rewritten from the live service: STREAMING
						// or PLAYING while playing, PAUSED while paused. E.g. a paused current
						// episode whose record said PLAYING ends as PAUSED, since the STOPPED step
						// above skipped it.
						if(playingCurrentItem && isCurrentItem) {
							if(audioService.isPlaying()) {
								if(audioService.isStreaming()) {
									cacheService.setStatus(uri, CacheStatus.STREAMING);
								}
								else {
									cacheService.setStatus(uri, CacheStatus.PLAYING);
								}
								changed = true;
							}
							else if(audioService.isPaused()) {
								cacheService.setStatus(uri, CacheStatus.PAUSED);
								changed = true;
							}
						}
					}
				}
				else {
					// Without an audio service only file availability is checked; playback
					// statuses are left alone.
					int count = playlist.size();

					for(int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = playlist.getItem(i);
						if(item == null) {
							continue;
						}
						String uri = item.uri;
						if(cacheService.isCached(uri)) {
							CacheItem cacheItem = cacheService.getItem(uri);
							if(cacheItem.available) {
								if(isMounted && cachedFileExists(cacheItem.fileName)) {
									continue;
								}
								cacheService.setAvailable(uri, false);
							}
							else {
								if(cacheItem.status != CacheStatus.DOWNLOADED) {
									continue;
								}
								if(isMounted && cachedFileExists(cacheItem.fileName)) {
									cacheService.setAvailable(uri, true);
								}
								else {
									cacheService.setStatus(uri, CacheStatus.NONE);
								}
							}
							changed = true;
						}
					}
				}
			}

			return changed;
		}

		@Override
		protected void onPostExecute(Object result) {
			// doInBackground always returns a Boolean, so the cast holds.
			boolean changed = ((Boolean) result).booleanValue();
			if(!isCancelled() && changed && recyclerView != null) {
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if(adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}

		public CacheSyncTask()
		{
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// Any status change redraws every row.
			if("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if(adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADED".equals(action)
					|| "uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				String uri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
				if(uri != null && uri.length() > 0 && playlist != null) {
					playlist.indexOfUri(uri);
				}
			} else if("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DELETED".equals(action)) {
				// A deletion is announced only for URIs that belong to this playlist.
				String uri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
				if(uri != null && uri.length() > 0 && playlist != null) {
					int trackIndex = playlist.indexOfUri(uri);
					if(trackIndex != -1) {
						Toast.makeText(Podcast24906.this,
								R.string.downloaded_file_deleted,
								Toast.LENGTH_LONG).show();
					}
				}
			} else if("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.LOADED".equals(action)) {
				String fileName = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FILENAME");
				if(fileName == null) {
				}
				else if(fileName.equals("audio_cache.dat")
						|| fileName.equals("Podcast24906_cache.dat")) {
					cacheSyncTask = new CacheSyncTask();
					if(cacheSyncTask != null) {
						cacheSyncTask.execute();
					}
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if(adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			} else if("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.CANCELLED".equals(action)) {
			} else if("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ERROR".equals(action)) {
				String message = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.ERROR_MESSAGE");
				if(message != null && message.length() > 0) {
					Toast.makeText(Podcast24906.this, message, Toast.LENGTH_LONG).show();
				}
			}
		}
	}

	/**
	 * Handles the playlist manager's results: a loaded or expanded playlist replaces the current
	 * one, a failed load starts expansion, and an expansion error stops the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String broadcast = intent.getAction();
			
			if("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24906.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(broadcast)) {
				// Computed before the swap: true when the service has no playlist or holds the old
				// one, false when there is no service or it plays a different playlist. Only when
				// true does the service get the new playlist below.
				boolean matchesRawPlaylist = true;
				if(audioService == null
						|| audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
					matchesRawPlaylist = false;
				}
				RepeatMode repeatMode = currentRepeatMode();
				ShuffleMode shuffleMode = currentShuffleMode();
				Playlist newPlaylist = Podcast24906_PlaylistManager.getCurrentPlaylist();
				if(newPlaylist != null) {
					playlist = newPlaylist;
					// Repeat and shuffle are reset to OFF and SEQUENTIAL from the helper methods.
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncPlaylistToService(playlist);
					refreshList();
					// A loaded playlist is saved back at once, whereas expandPlaylist already
					// asked the manager to save after expanding.
					savePlaylist();
					if(matchesRawPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
					// The menu is rebuilt so go-to-current reflects the new playlist.
					supportInvalidateOptionsMenu();
				}
			}
			else if("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24906.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(broadcast)) {
				// No usable saved playlist, so it is built again by expansion.
				expandPlaylist();
			}
			else if("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24906.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(broadcast)) {
				boolean matchesRawPlaylist = true;
				if(audioService == null
						|| audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
					matchesRawPlaylist = false;
				}
				RepeatMode repeatMode = currentRepeatMode();
				ShuffleMode shuffleMode = currentShuffleMode();
				Playlist newPlaylist = Podcast24906_PlaylistManager.getCurrentPlaylist();
				if(newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncPlaylistToService(playlist);
					refreshList();
					if(matchesRawPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
					supportInvalidateOptionsMenu();
				}
				stopRefresh();
			}
			else if("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24906.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(broadcast)) {
			}
			else if("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24906.PlaylistManager.broadcast.ERROR".equals(broadcast)) {
				String status = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.STATUS");
				if(status != null) {
					// Enum valueOf throws IllegalArgumentException when the status string names no
					// PlaylistStatus constant.
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
					switch(playlistStatus) {
						case ERROR_EXPANDING: {
							stopRefresh();
							break;
						}
						default: {
						}
					}
				}
			}
		}
	}

	/**
	 * Builds the share text: title, then album, artist and a formatted date in parentheses when
	 * present, then the URI, wrapped in the listening_to string. E.g. title "Grace", album
	 * "Series", artist "Pastor", no date gives "Grace (Series, Pastor) " plus the URI; no title
	 * gives just the URI; a null item gives listening_to with empty text.
	 */
	private String describeItem(AudioItem item) {
		String text = "";
		if(item != null) {
			String itemTitle = item.title;
			if(itemTitle != null && itemTitle.length() > 0) {
				String album = item.album;
                String artist = item.artist;
                String year = item.date;
				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasYear = (year != null && year.length() > 0);
				if(hasAlbum || hasArtist || hasYear) {
					itemTitle = itemTitle + " (";
					if(hasAlbum) {
						itemTitle = itemTitle + album;
						if(hasArtist) {
							itemTitle = itemTitle + ", " + artist;
						}
						if(hasYear) {
							// Dates go through DateParser and are shown date-only with abbreviated
							// names.
							Date date = DateParser.parse(year);
							itemTitle = itemTitle + ", " + DateUtils.formatDateTime(this,
							                                                        date.getTime(),
							                                                        DateUtils.FORMAT_SHOW_DATE |
							                                                        DateUtils.FORMAT_ABBREV_ALL);
						}
					}
					else if(hasArtist) {
						itemTitle = itemTitle + artist;
						if(hasYear) {
							Date date = DateParser.parse(year);
							itemTitle = itemTitle + ", " + DateUtils.formatDateTime(this,
							                                                        date.getTime(),
							                                                        DateUtils.FORMAT_SHOW_DATE |
							                                                        DateUtils.FORMAT_ABBREV_ALL);
						}
					}
					else if(hasYear) {
						// With only a date no separator precedes it, e.g. "Grace (" followed by
						// the date and ")".
						Date date = DateParser.parse(year);
						itemTitle = itemTitle + DateUtils.formatDateTime(this,
						                                                 date.getTime(),
						                                                 DateUtils.FORMAT_SHOW_DATE |
						                                                 DateUtils.FORMAT_ABBREV_ALL);
					}
					itemTitle = itemTitle + ")";
				}
				if(itemTitle.length() > 0) {
					itemTitle = itemTitle + " ";
				}
				itemTitle = itemTitle + item.uri;
				text = itemTitle;
			}
			else {
				String itemUri = item.uri;
				if(itemUri != null && itemUri.length() > 0) {
					text = item.uri;
				}
			}
		}
        return getString(R.string.listening_to, text);
	}

    /**
     * Clears the fetch state, then on the main loop fills the info fields and shows dialog 2. Null
     * or empty info shows only the item title; real info appends the current song after a blank
     * line and builds the stream section from online status, listeners, peak, maximum and bitrate,
     * one per line. Artist, album and year are blanked, so those sections stay hidden.
     */
    private void showTrackInfoDialog(final AudioItem item, final TrackInfo2 info) {
        pendingTask = null;
        pendingItem = null;

        if(handler != null) {
            handler.post(new Runnable() {
                public void run() {
                    removeDialog(3);

	                if(info == null || info == TrackInfo2.empty()) {
		                infoTitle = item.title;
		                infoShoutcast = "";
	                }
	                else {
		                String nl = System.getProperty("line.separator");
		                if(info.getSongTitle().length() > 0) {
			                infoTitle = item.title + nl + nl + info.getSongTitle();
		                }
		                else {
			                infoTitle = item.title;
		                }
		                infoShoutcast = getString((info.online != 0) ? R.string
				                .metadata_status_online : R.string.metadata_status_offline)
		                                + nl
		                                + getString(R.string.metadata_current_listeners, info.currentListeners,
		                                            info.uniqueListeners) + nl
		                                + getString(R.string.metadata_peak_listeners, info.peakListeners) + nl
		                                + getString(R.string.metadata_max_listeners, info.maxListeners) + nl
		                                + getString(R.string.metadata_bitrate, info.bitrate);
	                }
	                infoArtist = "";
	                infoAlbum = "";
	                infoYear = "";
	                infoDescription = item.description;

	                // Each new track starts at the top of the dialog.
	                trackInfoScrollY = 0;
					showingTrackInfo = true;
					Podcast24906.this.showDialog(2);

					isNewBadHtml(item.uri);
                }
            });
        }
	}

	/**
	 * Both buttons share one listener, which tells them apart by its which argument.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener buttonListener,
	                               DialogInterface.OnCancelListener cancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, buttonListener)
				.setNegativeButton(android.R.string.cancel, buttonListener)
				.setOnCancelListener(cancelListener)
				.create().show();
	}

    /**
     * True for any non-null URL other than lastBadHtml; a null URL is never new.
     */
    private boolean isNewBadHtml(String url) {
        boolean newBadUrl = false;
        if(url != null && ! url.equals(lastBadHtml)) {
            newBadUrl = true;
        }
        return newBadUrl;
    }

	// Checks that the cached copy of a file is still on storage.
	private boolean cachedFileExists(String path) {
		// Null or empty names and an unbound service count as missing; the cache service resolves
		// the name to a full path.
		AudioCacheService cacheService = this.cacheService;
		return cacheService != null && path != null && path.length() > 0
				&& new File(cacheService.getFilePath(path)).exists();
	}

	/**
	 * Collapsing the action view ends the spinner; the flag is cleared even without the item, so a
	 * later menu does not restart it.
	 */
	private void stopRefresh() {
		if(refreshItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		}
		refreshing = false;
	}

	/**
	 * The manager saves the playlist held in its current slot, so the slot is filled before the
	 * SAVE intent is sent.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24906.PlaylistManager.action.SAVE", null, this,
		                           Podcast24906_PlaylistManager.class);
		intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME", "Podcast24906_playlist.json");
		Podcast24906_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Wraps createPlayIntent as a service PendingIntent with the caller's request code and no
	 * flags.
	 */
	static PendingIntent createPlayPendingIntent(Context context, Playlist playlist, int trackIndex, String title,
	                                             int requestCode) {
		return PendingIntent.getService(context, requestCode, createPlayIntent(context, playlist, trackIndex, title), 0);
	}

	/**
	 * Play intent for the audio service that carries what it needs without this activity: track
	 * index, player type 2, the playlist id, the manager's key prefix, an optional title, and a
	 * PendingIntent that asks the manager to load the saved JSON playlist.
	 */
	private static Intent createPlayIntent(Context context, Playlist playlist, int trackIndex, String title) {
		Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PLAY", null, context,
		                           AudioService.class);
		intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", trackIndex);
		intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
		if(playlist != null) {
			intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYLIST_ID", playlist.id);
		}
		intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYLIST_MANAGER_PREFIX",
		                Podcast24906_PlaylistManager.getKeyPrefix());
		if(title != null && !title.isEmpty()) {
			intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TITLE", title);
		}
		Intent loadIntent = Podcast24906_PlaylistManager.createLoadIntent(context, "Podcast24906_playlist.json");
		intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYLIST_LOAD_INTENT",
		                PendingIntent.getService(context, RequestCodes.next(), loadIntent, 0));
		return intent;
	}

	/**
	 * Records the action and track as pending. With storage permission already held, the sound is
	 * applied at once and the pending values cleared; when a rationale is due, a confirm dialog's
	 * OK requests it; otherwise it is requested directly. The request code is the action, read
	 * back in onRequestPermissionsResult.
	 */
	private void requestStoragePermission(int action, int track) {
		pendingAction = action;
		pendingTrack = track;
		if(ContextCompat.checkSelfPermission(this,
		                                        android.Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
		   PackageManager.PERMISSION_GRANTED) {
			if(ActivityCompat.shouldShowRequestPermissionRationale(this,
			                                                       android.Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				showConfirmDialog(getString(R.string.file_save_permission_request),
				                  new DialogInterface.OnClickListener() {
					                  public void onClick(DialogInterface dialog, int which) {
						                  switch(which) {
							                  case DialogInterface.BUTTON_POSITIVE: {
								                  ActivityCompat.requestPermissions(
									                  Podcast24906.this,
									                  new String[]{
											                  android.Manifest.permission
													                  .WRITE_EXTERNAL_STORAGE},
									                  pendingAction);
								                  break;
							                  }
							                  default: {
								                  pendingAction = -1;
								                  pendingTrack = -1;
								                  break;
							                  }
						                  }
					                  }
				                  },
				                  new DialogInterface.OnCancelListener() {
					                  public void onCancel(DialogInterface dialog) {
						                  pendingAction = -1;
						                  pendingTrack = -1;
					                  }
				                  });
                // Returns here because the request is made from the dialog's OK, which keeps the
                // pending values for the result.
                return;
			}
			else
			{
				ActivityCompat.requestPermissions(this,
				                                  new String[]{android.Manifest.permission
						                                  .WRITE_EXTERNAL_STORAGE},
				                                  action);
			}
		}
		else
		{
			switch(action)
			{
				case 1:
					setAsSound(track, RingtoneManager.TYPE_RINGTONE);
					break;

				case 2:
					setAsSound(track, RingtoneManager.TYPE_NOTIFICATION);
					break;

				case 3:
					setAsSound(track, RingtoneManager.TYPE_ALARM);
					break;
			}
			pendingAction = -1;
			pendingTrack = -1;
		}
	}

	/**
	 * Settings.System.canWrite exists from API 23; earlier versions need no runtime check, so true
	 * is returned.
	 */
	private boolean canWriteSettings()
	{
		boolean ok = true;
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			ok = Settings.System.canWrite(this);
		}
		return ok;
	}

	/**
	 * Explains the need, then opens the system write-settings page for this package with request
	 * code 50, where onActivityResult continues. The Cancel button or cancelling the dialog drops
	 * the pending action.
	 */
	private void requestWriteSettingsPermission(final int action, int track)
	{
		pendingAction = action;
		pendingTrack = track;

		showConfirmDialog(getString(R.string.write_settings_permission_request),
		                  new DialogInterface.OnClickListener() {
			                  public void onClick(DialogInterface dialog, int which) {
				                  switch(which) {
					                  case DialogInterface.BUTTON_POSITIVE: {
						                  Intent intent = new
								                  Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						                  intent.setData(Uri.parse(
								                  "package:uk.dralarix.gospel.sermons.christian.podcasts"));
						                  startActivityForResult(intent, 50);
						                  break;
					                  }
					                  default: {
						                  pendingAction = -1;
						                  pendingTrack = -1;
						                  break;
					                  }
				                  }
			                  }
		                  },
		                  new DialogInterface.OnCancelListener() {
			                  public void onCancel(DialogInterface dialog) {
				                  pendingAction = -1;
				                  pendingTrack = -1;
			                  }
		                  });
	}

	/**
	 * Checks in order: external storage mounted, a playlist, a valid row, not a live stream, and
	 * for ringtones a phone radio; each failure shows its own toast. When all pass,
	 * SetRingtoneService gets the item, the playlist folder and the sound type.
	 */
	private void setAsSound(int position, int type) {
		Intent intent;
		AudioItem selectedItem;

		if(isExternalStorageMounted()) {
			if(playlist != null) {
				selectedItem = null;
				if(playlist.isValidIndex(position)) {
					selectedItem = playlist.getItem(position);
				}
				if(selectedItem != null) {
					if(selectedItem.type.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
						                               soundTypeName(type)), Toast.LENGTH_LONG)
								.show();
					}
					else if(!hasCellularRadio() && type == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
						               Toast.LENGTH_LONG).show();
					}
					else
					{
						intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.AUDIO_ITEM", selectedItem);
						intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.AUDIO_FOLDER",
						                playlist.folder);
						intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.RINGTONE_TYPE", type);
						startService(intent);
					}
				}
				else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item,
					               Toast.LENGTH_LONG).show();
				}
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else {
			Toast.makeText(this,
			               getString(R.string.unable_to_set_no_external_storage, soundTypeName
					               (type)),
			               Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Counted as present unless the telephony manager reports PHONE_TYPE_NONE; a missing manager
	 * also counts as present.
	 */
	private boolean hasCellularRadio() {
		boolean hasTelephony = true;

		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		if(telephonyManager != null)
		{
			int phoneType = telephonyManager.getPhoneType();
			if(phoneType == TelephonyManager.PHONE_TYPE_NONE)
			{
				hasTelephony = false;
			}
		}

		return hasTelephony;
	}

	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * Only the three RingtoneManager types are accepted; any other value throws
	 * IllegalArgumentException.
	 */
	private String soundTypeName(int rt) {
		int res;
		switch(rt) {
			case RingtoneManager.TYPE_RINGTONE:
				res = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				res = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				res = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + rt);
		}
		return getString(res);
	}

	/**
	 * With the Refresh item present its action view is expanded as the spinner and nothing stays
	 * pending; otherwise refreshing is set so onCreateOptionsMenu starts it once the item is
	 * inflated.
	 */
	private void showRefreshSpinner() {
		boolean inProgress = true;

		if(refreshItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
			inProgress = false;
		}
		refreshing = inProgress;
	}

	// Hands a freshly loaded playlist to the audio service, keeping the service's current track.
	private void syncPlaylistToService(Playlist newPlaylist) {
		// A foreign service playlist returns early, leaving the service untouched. For the same
		// playlist the new list's index is realigned to the service's current item: e.g. service
		// at index 3 on item X; if the new item 3 is not X, indexOf finds X at, say, 4 and 4
		// becomes current, with a URI search as fallback. Playback state is copied, then the
		// service gets the new list.
		if(audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if(servicePlaylist != null) {
				Playlist.prepare();
				if(!servicePlaylist.matches(playlist)) {
					if(!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					int index = servicePlaylist.getCurrentIndex();
					if(index == -1 || !AudioItem.areSame(newPlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if(currentItem != null) {
							index = newPlaylist.indexOf(currentItem);
							if(index == -1) {
								index = newPlaylist.indexOfUri(currentItem.uri);
							}
						}
						else {
							index = -1;
						}
					}
					if(newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				newPlaylist.playbackState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 2;
		}
	}

	/**
	 * The title view is looked up lazily and forgotten in onStop and playTrack; text set while no
	 * view exists is kept only in statusText.
	 */
	private void setStatusText(String text) {
		statusText = text;
		if(trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if(trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}

	private boolean isPlayingThisPlaylist() {
		boolean isPlayingThisPlaylist = false;
		if(audioService != null && playlist != null) {
			isPlayingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
		}
		return isPlayingThisPlaylist;
	}

	private static RepeatMode currentRepeatMode() {
		return RepeatMode.OFF;
	}

	/**
	 * Resolves to SEQUENTIAL for every playlist built or loaded on this screen.
	 */
	private ShuffleMode currentShuffleMode() {
		ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
		if(shuffleMode == null) {
			if(playlist != null) {
				shuffleMode = playlist.shuffleMode;
			}
			else
			{
				if(audioService != null) {
					shuffleMode = audioService.getShuffleMode();
				}
				else
				{
					shuffleMode = ShuffleMode.SEQUENTIAL;
				}
			}
		}
		return shuffleMode;
	}

    /**
     * Copies the service position into the seek bar and time label, showing 0:00 when the position
     * is -1, and reposts itself every 1000 ms only while the service is playing, so it stops by
     * itself on pause or stop.
     */
    private Runnable progressUpdater = new Runnable() {
        public void run() {
            if(audioService == null || seekBar == null) {
                return;
            }
	        int pos = audioService.getPosition();
            if(pos == -1) {
                seekBar.setProgress(pos);
                if(currentTimeView == null) {
                    currentTimeView = (TextView) findViewById(R.id.time_current);
                }
                if(currentTimeView != null) {
                    currentTimeView.setText("0:00");
                }
            }
            else {
                seekBar.setProgress(pos);
                if(currentTimeView == null) {
                    currentTimeView = (TextView) findViewById(R.id.time_current);
                }
                if(currentTimeView != null) {
                    String time = TimeFormatter.format(pos);
                    currentTimeView.setText(time);
                }
            }
            if(audioService.isPlaying()) {
                seekBar.postDelayed(progressUpdater, 1000);
            }
        }
    };

    /**
     * Each tick flips the current-time label between visible and invisible.
     */
    private BlinkTimer blinkTask = new BlinkTimer(new Runnable() {
        public void run() {
            if(currentTimeView != null) {
                currentTimeView.setVisibility(blinkOn ? View.VISIBLE
                                                      : View.INVISIBLE);
                blinkOn = ! blinkOn;
            }
        }
    });

    /**
     * Places an expander-built playlist in the manager's current slot, then sends EXPAND with the
     * four resource array ids, the JSON file name and a save-after-expanding flag. The receiver
     * handles PLAYLIST_EXPANDED and ERROR; the spinner starts now.
     */
    private void expandPlaylist() {
		Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24906.PlaylistManager.action.EXPAND", null,
		                           getApplicationContext(), Podcast24906_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = "Podcast24906/podcast_playlist_407387_214224_24906";
		expander.source = PlaylistSource.MANUAL;
		expander.shuffleMode = currentShuffleMode();
		expander.repeatMode = RepeatMode.OFF;
		expander.itemClassName = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24906_Episode";
		Podcast24906_PlaylistManager.setCurrentPlaylist(expander.build());
		intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILES_RES_ID",
						R.array.Podcast24906_track_files);
		intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.TITLES_RES_ID",
						R.array.Podcast24906_track_titles);
		intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
						R.array.Podcast24906_track_descriptions);
		intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.TRACK_TYPES_RES_ID",
						R.array.Podcast24906_track_types);
		intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME", "Podcast24906_playlist.json");
		intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		showRefreshSpinner();
	}

	@Override
	public final void onItemClick(int position) {
		if(position < 0) {
			return;
		}

		Intent intent = new Intent(this, Podcast24906_Episode.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("TRACK_INDEX", position);

		Podcast24906_PlaylistManager.setCurrentPlaylist(playlist);
		AdLoader.showInterstitial(this, new IntentLauncher(this, intent));
	}

	/**
	 * Creates the adapter on first use, otherwise swaps in the playlist and, when bound, the
	 * cache. The saved scroll position is then restored and a pending auto-play is tried.
	 */
	private void refreshList() {
		if(recyclerView == null) {
			return;
		}
		if(recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
					playlist, cacheService,
					R.layout.podcast_list_row_podcast24906));
		}
		else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if(adapter != null) {
				adapter.setPlaylist(playlist);
				if(cacheService != null) {
					adapter.setCache(cacheService);
				}
			}
		}
        restoreScrollPosition();

        // Auto-play needs both a playlist and the service; without them it stays pending for the
        // audio connection. It starts only when the service is stopped or paused on another
        // playlist, so ongoing playback is not interrupted. E.g. AutoPlayTrack 2 while the service
        // plays something else leaves that playback alone and discards the 2.
        if(playlist != null && audioService != null) {
            if(autoPlayIndex >= 0) {
                boolean playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if(audioService.isStopped()
                   || (audioService.isPaused() && ! playingThisPlaylist)) {
                    playTrack(autoPlayIndex);
                }
                autoPlayIndex = -1;
            }
            else if(autoPlayFirst) {
                boolean playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if(audioService.isStopped()
                        || (audioService.isPaused() && ! playingThisPlaylist)) {
                    playTrack(0);
                }
            }
            else {
                return;
            }
            autoPlayFirst = false;
        }
	}

    /**
     * Moves the local cursor, then, when the adapter has an item at that row and the service
     * exists, sends PLAY for the row with SEEK_TO taken from saved cache progress when it is 0 or
     * more. E.g. progress 90000 is passed as the seek target; -1 adds no seek.
     */
    private void playTrack(int position) {
		if(playlist != null) {
			playlist.setCurrentIndex(position);
		}
        AudioItem item = null;
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		if(adapter != null) {
			item = (AudioItem) adapter.getItem(position);
		}
        if(item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setActive(true);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", position);
            if(cacheService != null) {
                int snip = cacheService.getProgress(item.uri);
                if(snip >= 0) {
                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_TO", snip);
                }
            }
            startService(intent);
            // The title view is looked up again on the next status update.
            trackTitleView = null;
            // Binds again when the connection has been lost since audioService was set, so
            // audioConnection runs once more.
            if(! audioServiceBound) {
                audioBindRequested = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Applies the mode to the service and the local playlist, stores its enum name under
     * REPEAT_MODE, and shows the optional text in the shared toast.
     */
    private void setRepeatMode(RepeatMode r, String text) {
        if(audioService != null) {
            audioService.setRepeatMode(r);
		}
		if(playlist != null) {
			playlist.repeatMode = r;
		}
		/*
		 * Save the new repeat mode.
		 */
		SharedPreferences settings = getSharedPreferences("uk.dralarix.gospel.sermons.christian.podcasts.SoundBoardActivity",
				Context.MODE_PRIVATE);
		if(settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if(editor != null) {
				editor.putString("REPEAT_MODE", r.name());
				editor.commit();
			}
		}
		if(text != null && text.length() > 0) {
			if(text != null && text.length() > 0) {
				if(toast == null) {
					toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
				}
				if(toast != null) {
					toast.setText(text);
					toast.show();
				}
			}
		}
	}

	/**
	 * Asks the manager to load the JSON playlist file, passing maxAge in milliseconds; the
	 * receiver handles PLAYLIST_LOADED and PLAYLIST_NOT_LOADED.
	 */
	private void loadPlaylist(long maxAge) {
		Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24906.PlaylistManager.action.LOAD", null, this,
		                           Podcast24906_PlaylistManager.class);
		intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME", "Podcast24906_playlist.json");
		intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	private void restoreScrollPosition() {
		/*
		 * Restore the list scroll position.
		 */
		SharedPreferences settings = getPreferences(MODE_PRIVATE);
		// Defaults to the top row (0) when nothing was saved; the value lives in this activity's
		// own preferences.
		if(settings != null) {
			int listIndex = settings.getInt("listIndex", 0);
			if(layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
	}

	private void saveScrollPosition() {
		if(layoutManager == null) {
			return;
		}

		// -1 means no row is fully visible, e.g. an empty list, and is stored as 0.
		int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
		if(listIndex == -1) {
			listIndex = 0;
		}
		/*
		 * Save the list scroll position and the player state.
		 */
		SharedPreferences settings = getPreferences(MODE_PRIVATE);
		if(settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if(editor != null) {
				editor.putInt("listIndex", listIndex);
				if(playlist != null) {
					editor.putString("playerState", playlist.playbackState.name());
					editor.putInt("currentTrack", playlist.getCurrentIndex());
				}
				editor.commit();
			}
		}
	}

	/**
	 * On connect an empty service gets this playlist, while a service holding the same playlist
	 * lends its instance, so activity, adapter and service share one Playlist. A different
	 * playlist is left playing. Statuses are then reconciled, a pending auto-play is started and
	 * the menu is rebuilt.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder binder) {
            ServiceBinder sb = (ServiceBinder) binder;
            // The binder holds a reference to the service object, which is then called directly.
            audioService = (AudioService) sb.serviceRef.get();
            audioServiceBound = true;

	        if(playlist != null && audioService != null) {
		        Playlist servicePlaylist = audioService.getPlaylist();
		        if(servicePlaylist == null || servicePlaylist.size() == 0) {
			        audioService.setPlaylist(playlist);
			        audioService.playerType = 2;
			        audioService.setActive(true);
		        }
		        else if(playlist.isSamePlaylist(servicePlaylist)) {
			        playlist = servicePlaylist;
			        audioService.playerType = 2;
			        audioService.setActive(true);
			        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			        if(adapter != null) {
				        adapter.setPlaylist(servicePlaylist);
			        }
		        }

		        cacheSyncTask = new CacheSyncTask();
		        if(cacheSyncTask != null) {
			        cacheSyncTask.execute();
		        }

				if(autoPlayIndex >= 0) {
					playTrack(autoPlayIndex);
					autoPlayIndex = -1;
					autoPlayFirst = false;
				}
				else if(autoPlayFirst) {
                    playTrack(0);
                    autoPlayFirst = false;
                }
	        }

			supportInvalidateOptionsMenu();
		}

        public void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps its last value.
            audioServiceBound = false;
        }
    };

    /**
     * On connect: selects the shared cache file, merges this podcast's cache file, reactivates the
     * service if it plays this playlist, gives the adapter the cache and reconciles statuses. The
     * LOADED broadcast later runs the reconciliation again once the files are read.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder binder) {
            ServiceBinder sb = (ServiceBinder) binder;
            cacheService = (AudioCacheService) sb.serviceRef.get();
            cacheBound = true;
            cacheService.selectCache("audio_cache.dat");
            cacheService.loadAndMerge("Podcast24906_cache.dat");

			if(audioService != null && playlist != null) {
				boolean playingThisFile = false;
				if(playlist.isSamePlaylist(audioService.getPlaylist())) {
					playingThisFile = true;
				}
				if(playingThisFile) {
					audioService.setActive(true);
				}
			}
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if(adapter != null) {
				adapter.setCache(cacheService);
			}

			cacheSyncTask = new CacheSyncTask();
			if(cacheSyncTask != null) {
				cacheSyncTask.execute();
            }
        }

        // The adapter drops its cache, so rows stop reading from a disconnected service.
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
	        cacheSnapshot = null;
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if(adapter != null) {
				adapter.setCache((CacheSnapshot) null);
			}
        }
    };
}
