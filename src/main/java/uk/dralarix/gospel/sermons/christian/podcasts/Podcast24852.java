/*
 * Shows a podcast's episodes in a RecyclerView and drives playback, downloads and per-episode
 * actions through two bound services, AudioService and AudioCacheService. onCreate either builds
 * the playlist directly from resource arrays or asks Podcast24852_PlaylistManager to load or
 * expand it. The result comes back as a local broadcast to PlaylistManagerReceiver, which installs
 * it in the shared playlist field and syncs it with the audio service. onStart binds both services
 * and registers the four receivers, and onStop saves the playlist, then unbinds and unregisters in
 * the reverse direction. Row clicks, context-menu choices and toolbar actions all act on the
 * playlist field and send action intents to the services.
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
import java.util.Date;

/**
 * Implements the player-button click listener, and receives item clicks and context-menu creation
 * from the episode rows. It also takes the adapter callbacks, because refreshTrackList passes this
 * activity to PlaylistAdapter in all three listener slots.
 */
public class Podcast24852 extends AndromoActivity
	implements View.OnClickListener, EpisodeListeners.ItemClickListener,
		       EpisodeListeners.ContextMenuListener, PlaylistAdapter.AdapterClickListener,
		       PlaylistAdapter.AdapterCacheListener {

	/**
	 * Static, so it is shared by every instance; when false, onCreateItemContextMenu leaves out
	 * the "download" and "download and play" entries, while cancel, stream and the playback
	 * entries are still offered.
	 */
	private static boolean cachingEnabled = true;
	/**
	 * Static ad gate consulted by shouldShowAds with the key "none".
	 */
	private static AndromoActivity.AdGate adSettings = new AndromoActivity.AdGate();
	/**
	 * Last text pushed to the track-title view by setStatusText; onSaveInstanceState saves it and
	 * onCreate re-applies it when the activity is recreated.
	 */
	private String statusText;

	/**
	 * Empty body that does not call the superclass, so leaving via Home triggers nothing in this
	 * activity.
	 */
	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected boolean isHomeActivity() { return false; }

	@Override
	public String [] getActivityClasses() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected String getActivityType() {
		return "Podcast";
	}

	@Override
	protected String getActivityTitle() {
		return getString(R.string.Podcast24852_activity_title);
	}

	/**
	 * Passed to AppUtils.getAppName to build the fallback share text when no track text is
	 * available; it stays -1 here.
	 */
	int appNameId = -1;

	@Override
	protected boolean shouldShowAds() {
		return adSettings.isAllowed(this, "none");
	}

	@Override
	protected void setContentLayout() {		// set layout
		this.setContentView(R.layout.audio_main);
	}

	@Override
	public void loadAds() {
		super.loadAds();
		// Runs the superclass ad loading first, then puts a banner into the contentAdLayout
		// container of audio_main.
		AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * Permission flow state: the sound type (1 ringtone, 2 notification, 3 alarm) waiting on a
	 * permission grant. -1 means none; every outcome of the dialogs and permission results resets
	 * it to -1.
	 */
	private int pendingRequestCode = -1;
	/**
	 * Playlist position the pending sound-type request applies to; set and cleared together with
	 * pendingRequestCode.
	 */
	private int pendingItemId = -1;
	/**
	 * Cleared when the cache service disconnects.
	 */
	private CacheSnapshot adapterSnapshot;
	private AudioService audioService;
	/**
	 * Set true only by cacheConnection when AudioCacheService connects and false on disconnect or
	 * in onStop; onStart and onStop use it to decide whether cacheConnection needs binding or
	 * unbinding.
	 */
	private boolean audioServiceBound;
	/**
	 * Set before bindService and cleared in onStop, so repeated onStart calls don't bind
	 * cacheConnection again while the first binding is still connecting.
	 */
	private boolean cacheBindRequested;
	private AudioCacheService audioCacheService;
	private AudioCacheServiceReceiver audioCacheServiceReceiver;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	/**
	 * Re-read from PodcastPreferences at each onStart.
	 */
	private PlayMode streamPreference = PlayMode.STREAM;

	/**
	 * One Toast is reused by setRepeatMode, so quick repeat-mode taps replace the text on screen
	 * rather than queueing several toasts.
	 */
	private Toast toast = null;
	/**
	 * Updated by onPositionChanged; a -1 parameter leaves the previous value in place.
	 */
	private int lastListPosition;
	/**
	 * Captured from the default display at the end of onCreate; -1 until then.
	 */
	private int displayRotation = -1;

	// region ===== Options menu =====

	private MenuItem refreshMenuItem;
	/**
	 * True when the refresh animation was requested before the menu item existed;
	 * onCreateOptionsMenu starts it once the item is found, and it is carried across recreation in
	 * the saved state.
	 */
	private boolean refreshAnimationPending;
	/**
	 * Whether the refresh item stays in the options menu; onCreate sets it true only when the
	 * playlist is expandable.
	 */
	private boolean needRefreshAction;
	/**
	 * Result of Playlist.isExpandable over the track types and files arrays; it gates the reload
	 * in onRestart and the playlist save in onStop.
	 */
	private boolean playlistExpandable;

	/**
	 * Inflates the menu, then keeps or removes share and refresh according to the flags. If a
	 * refresh was requested earlier, it starts the animation now that refreshMenuItem is known. It
	 * finishes through the superclass's createOptionsMenu helper rather than onCreateOptionsMenu.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_list_options_menu, menu);

		if (shareMenuEnabled) {
			MenuItem shareMenuItem = menu.findItem(R.id.share);
			if (shareMenuItem != null) {
				shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				// The HONEYCOMB-and-later branch sets the share icon as well as the always-visible
				// action.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
					shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		// Without the refresh action, refreshMenuItem is nulled, so a later updateRefreshAction
		// only records a pending request instead of touching a removed item.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshAnimationPending) {
				updateRefreshAction();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.createOptionsMenu(inflater, menu);
	}

	/**
	 * "Go to current track" is shown only when the service holds this same playlist and the
	 * playlist has a current index; audioConnection calls supportInvalidateOptionsMenu on connect,
	 * so this is re-evaluated once the service is known.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem gotoCurrentTrackMenuItem = menu.findItem(R.id.goto_current_track);
		if (gotoCurrentTrackMenuItem != null) {
			boolean gotoEnabled = false;
			if (playlist != null && audioService != null) {
				boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
				int currentTrack = playlist.getCurrentIndex();
				gotoEnabled = (sameList && currentTrack != -1);
			}
			gotoCurrentTrackMenuItem.setVisible(gotoEnabled);
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Expanding the refresh item's action view is how the refresh animation is shown. If the menu
	 * has not been built yet, the request is kept in refreshAnimationPending so
	 * onCreateOptionsMenu can start it.
	 */
	private void updateRefreshAction() {
		if (refreshMenuItem == null) {
			refreshAnimationPending = true;
		} else {
			MenuItemCompat.expandActionView(refreshMenuItem);
			refreshAnimationPending = false;
		}
	}

	/**
	 * Collapses the refresh action view and clears any deferred start; it is called after
	 * expansion succeeds or fails and from onStop.
	 */
	private void stopRefreshAnimation() {
		if (refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		refreshAnimationPending = false;
	}

	/**
	 * Items this switch doesn't consume leave handled false and go to the superclass. The shuffle
	 * items are deliberately left unhandled here.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;
		switch (item.getItemId()) {
			case R.id.refresh:
				// Saves the scroll position before re-expanding, so refreshTrackList can scroll
				// back to it when the expanded playlist arrives.
				saveListPosition();
				expandPlaylist();
				Analytics.logEvent("Podcast", "Refresh", "Podcast24852");
				break;

			case R.id.shuffle_mode_off: {
				handled = false;
				break;
			}

			case R.id.shuffle_mode_on: {
				handled = false;
				break;
			}

			// Repeat-mode menu items change the mode silently (null toast text); without a
			// playlist they fall through to the superclass.
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
				} else {
					handled = false;
				}
				break;

			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				} else {
					handled = false;
				}
				break;

			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				} else {
					handled = false;
				}
				break;

			// Opens the episode screen on the track the service is playing. The playlist goes
			// through the static PlaylistManager slot rather than the intent; only the index
			// travels as TRACK_INDEX. If either check fails, a "no current track" toast is shown.
			case R.id.goto_current_track:
				Intent episodeIntent = null;
				int room = -1;
				if (playlist != null && audioService != null) {
					boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
					int currentTrack = playlist.getCurrentIndex();
					if (sameList && currentTrack != -1) {
						room = currentTrack;
						episodeIntent = new Intent(this, Podcast24852_Episode.class);
					}
				}
				if (room != -1 && episodeIntent != null) {
					episodeIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					episodeIntent.putExtra("TRACK_INDEX", room);
					Podcast24852_PlaylistManager.setCurrentPlaylist(playlist);
					startActivity(episodeIntent);
				} else {
					Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				}
				break;

			// Builds share text. With an active service, "listening to" plus the now-playing title
			// is used unless the title equals the no_track string, followed by a space and the
			// current item's URI; for title "X" and URI "u" that gives listening_to("X") + " u".
			// Without an active service, the playlist's current item is used. If the text is still
			// empty, the app name is used.
			case R.id.share: {
				String nowPlaying = "";
				if (audioService != null && audioService.isActive()) {
					String title = audioService.getNowPlayingText();
					if (title != null && title.length() > 0) {
						if (!title.equals(getString(R.string.no_track))) {
							nowPlaying = getString(R.string.listening_to, title);
						}
					}
					AudioItem currentTrackItem = audioService.getCurrentItem();
					if (currentTrackItem != null) {
						if (nowPlaying.length() > 0) {
							nowPlaying += " ";
						}
						nowPlaying += currentTrackItem.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					AudioItem currentTrackItem = playlist.getCurrentItem();
					nowPlaying = buildNowPlayingText(currentTrackItem);
				}
				if (nowPlaying.length() == 0) {
					nowPlaying = getString(R.string.listening_to, AppUtils.getAppName(this, appNameId));
				}
				Intent sendIntent = new Intent();
				sendIntent.setAction(Intent.ACTION_SEND);
				sendIntent.setType("text/plain");
				sendIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
				startActivity(sendIntent);
				break;
			}

			case R.id.stop:
				if (audioService != null) {
					// Stop is sent as a service start intent carrying the service's own stop
					// action, not as a direct method call.
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				break;

			case R.id.preferences:
				Intent prefsIntent = new Intent(this, PodcastPreferences.class);
				startActivity(prefsIntent);
				break;

			default:
				handled = false;
		}
		return (handled || super.onOptionsItemSelected(item));
	}

	// endregion

	// region ===== Activity state changes =====

	@Override
	public void onPause() {
		super.onPause();
		saveListPosition();
		retainingConfig = false;
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	/**
	 * Cancels any in-flight track-info fetch and drops the pending item and the service reference;
	 * the service binding itself is released in onStop.
	 */
	@Override
	public void onDestroy() {
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackInfoItem = null;
		audioService = null;
		super.onDestroy();
	}

	/**
	 * On returning from the stopped state, an expandable playlist is refreshed according to the
	 * manager's saved status. EXPANDED re-expands from resources; SAVED reloads the JSON file with
	 * a max age of 24*60*60*1000 = 86,400,000 ms, one day. Any other status does nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdLoader.reset();
			PlaylistStatus playlistStatus = Podcast24852_PlaylistManager.readStatus(this);
			if (playlistStatus == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (playlistStatus == PlaylistStatus.SAVED) {
				long maxAgesSecs = (24 * 60 * 60 * 1000);
				loadPlaylist(maxAgesSecs);
			}
		}
	}

	/**
	 * Stores the first fully visible row (-1, when no row is fully visible, becomes 0), plus the
	 * playlist's playback state name and current index, in this activity's private preferences.
	 * commit writes synchronously before onPause returns.
	 */
	private void saveListPosition() {
		if (layoutManager != null) {
			int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstVisible == -1) {
				firstVisible = 0;
			}
			SharedPreferences sharedPreferences = getPreferences(Context.MODE_PRIVATE);
			if (sharedPreferences != null) {
				SharedPreferences.Editor prefsEditor = sharedPreferences.edit();
				if (prefsEditor != null) {
					prefsEditor.putInt("listIndex", firstVisible);
					if (playlist != null) {
						prefsEditor.putString("playerState", playlist.playbackState.name());
						prefsEditor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					prefsEditor.commit();
				}
			}
		}
	}

	/**
	 * Scrolls to the saved first row, defaulting to 0; refreshTrackList calls it each time the
	 * adapter gets a playlist.
	 */
	private void restoreListPosition() {
		SharedPreferences sharedPreferences = getPreferences(Context.MODE_PRIVATE);
		if (sharedPreferences != null) {
			int listIndex = sharedPreferences.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
	}

	/**
	 * True between onRetainCustomNonConfigurationInstance and the next onPause.
	 */
	private boolean retainingConfig;

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Permission request codes 1, 2 and 3 map to setAsSound types 1, 2 and 4. For example, a
	 * granted code 3 calls setAsSound(pendingItemId, 4), the alarm type. Denial or an empty result
	 * does nothing, and the pending request is cleared in every case, including codes passed to
	 * the superclass.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case 1:
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					setAsSound(pendingItemId, 1);
				}
				break;

			case 2:
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					setAsSound(pendingItemId, 2);
				}
				break;

			case 3:
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					setAsSound(pendingItemId, 4);
				}
				break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
		pendingRequestCode = -1;
		pendingItemId = -1;
	}

	/**
	 * Saves the track-info dialog state so onCreate can rebuild it. The item being fetched is
	 * stored only if a fetch is pending, and the dialog's scroll offset is read from the live view
	 * only while the dialog is showing; otherwise the last stored trackInfoScrollY is not saved.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (pendingTrackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackYear);
		outState.putString("TrackInfoShoutcast", trackShoutcast);
		outState.putString("TrackInfoDescription", trackDescription);
		outState.putBoolean("StartProgressWhenActionReady", refreshAnimationPending);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Binds AudioService, starts and binds AudioCacheService, and registers four local broadcast
	 * receivers. Each receiver is created only while its field is null, and onStop nulls them
	 * after unregistering, so a start/stop cycle registers each exactly once.
	 */
	@Override
	public void onStart() {
		super.onStart();

		streamPreference = PodcastPreferences.getPlayMode(this);

		// Bind AudioService
		if (!audioServiceConnected && !audioBindRequested) {
			audioBindRequested = true;
			Intent audioIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.START", null, this, AudioService.class);
			// Player type 2 is the value this activity uses in every intent and assignment that
			// talks to AudioService.
			audioIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
			bindService(audioIntent, audioConnection, Context.BIND_AUTO_CREATE);
		}

		// Start and bind AudioCacheService
		if (!audioServiceBound && !cacheBindRequested) {
			cacheBindRequested = true;
			Intent cacheIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
			// Starting the service before binding keeps it running after onStop unbinds, so
			// downloads it manages can continue with no client bound.
			startService(cacheIntent);
			bindService(cacheIntent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
		} else if (audioServiceBound && audioCacheService != null) {
			audioCacheService.selectCache("audio_cache.dat");
			audioCacheService.loadAndMerge("Podcast24852_cache.dat");
		}

		// Prepare to receive from AudioCacheService via broadcasts
		if (audioCacheServiceReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADED");
			intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.STATUS_CHANGE");
			intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ALREADY_IN_CACHE");
			intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DELETED");
			intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.LOADED");
			intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.CANCELLED");
			intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioCacheServiceReceiver = new AudioCacheServiceReceiver();
			if (audioCacheServiceReceiver != null) {
				broadcastManager.registerReceiver(audioCacheServiceReceiver, intentFilter);
			}
		}

		// Prepare to receive from AudioService via broadcasts
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.STATE_CHANGED");
			filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.POSITION_CHANGED");
			filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.TRACK_CHANGED");
			filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				broadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}

		// Prepare to receive from SetRingtoneService via broadcasts
		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.RINGTONE_SET");
			filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				broadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
		}

		// Prepare to receive from PlaylistManagerService via broadcasts
		if (playlistManagerReceiver == null) {
			IntentFilter playlistFilter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24852.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24852.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24852.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24852.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24852.PlaylistManager.broadcast.ERROR");
			playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				broadcastManager.registerReceiver(playlistManagerReceiver, playlistFilter);
			}
		}
	}

	/**
	 * Asks the playlist manager service to load the saved JSON playlist, giving the maximum
	 * acceptable age in milliseconds. The outcome arrives at PlaylistManagerReceiver as
	 * PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which triggers expandPlaylist.
	 */
	private void loadPlaylist(long maxAgeMs) {
		Intent loadIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24852.PlaylistManager.action.LOAD", null, this, Podcast24852_PlaylistManager.class);
		loadIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME", "Podcast24852_playlist.json");
		loadIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMs);
		startService(loadIntent);
	}

	/**
	 * Builds an empty template playlist with path, source, modes and episode class, and hands it
	 * to the manager through the static setCurrentPlaylist. The resource array IDs for files,
	 * titles, descriptions and types go in the intent. The manager expands and saves it, and
	 * PLAYLIST_EXPANDED or ERROR_EXPANDING later stops the refresh animation started here.
	 */
	private void expandPlaylist() {
		Intent expandIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24852.PlaylistManager.action.EXPAND", null, getApplicationContext(), Podcast24852_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = "Podcast24852/podcast_playlist_407387_214224_24852";
		expander.source = Playlist.PlaylistSource.MANUAL;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.itemClassName = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24852_Episode";
		Podcast24852_PlaylistManager.setCurrentPlaylist(expander.build());
		expandIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast24852_track_files);
		expandIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast24852_track_titles);
		expandIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast24852_track_descriptions);
		expandIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast24852_track_types);
		expandIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME", "Podcast24852_playlist.json");
		expandIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(expandIntent);
		updateRefreshAction();
	}

	/**
	 * Stop-time teardown: save the playlist, cancel the cache scan, unbind the audio service,
	 * detach the cache from the adapter, ask the cache to save, unbind it, unregister all
	 * receivers, and drop the cached views. An expandable playlist is saved only while the manager
	 * is not already saving or expanding, so a running job is not overlapped.
	 */
	@Override
	public void onStop() {
		super.onStop();

		if (playlistExpandable) {
			if (!Podcast24852_PlaylistManager.isSavingOrExpanding(this)) {
				savePlaylist();
			}
		}

		if (cacheStatusTask != null) {
			cacheStatusTask.cancel(true);
			cacheStatusTask = null;
		}

		// Unbind AudioService
		if (audioServiceConnected) {
			unbindService(audioConnection);
			audioServiceConnected = false;
			audioBindRequested = false;
		}

		// recyclerView is set in onCreate, so it is present by the time onStop runs.
		PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
		if (playlistAdapter != null) {
			playlistAdapter.setCache((CacheSnapshot) null);
		}

		// Unbind AudioCacheService
		AudioCacheService.requestSaveCache(this, audioCacheService);
		if (audioServiceBound) {
			unbindService(cacheConnection);
			audioServiceBound = false;
			cacheBindRequested = false;
			audioCacheService = null;
		}

		// Cancel registration to receive broadcasts from AudioCacheService
		if (audioCacheServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioCacheServiceReceiver);
			audioCacheServiceReceiver = null;
		}

		// Cancel registration to receive broadcasts from AudioService
		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		// Cancel registration to receive broadcasts from SetRingtoneService
		if (setRingtoneReceiver != null) {
			broadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		// Cancel registration to receive broadcasts from PlaylistManagerService
		if (playlistManagerReceiver != null) {
			broadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// Dropping these view references makes setStatusText look the title view up again by id on
		// the next use.
		trackTitleText = null;
		seekBar = null;

		// Also cancel any refresh animation still running
		stopRefreshAnimation();
	}

	/**
	 * The playlist to write is passed through the static manager slot before startService, because
	 * the intent carries only the file name.
	 */
	private void savePlaylist() {
		Intent saveIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24852.PlaylistManager.action.SAVE", null, this, Podcast24852_PlaylistManager.class);
		saveIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME", "Podcast24852_playlist.json");
		Podcast24852_PlaylistManager.setCurrentPlaylist(playlist);
		startService(saveIntent);
	}

	/**
	 * Request code 50 comes back from the system write-settings screen opened by
	 * requestWriteSettingsPermission. If the permission is now held and a request is pending, the
	 * flow continues to the storage permission with the saved type and position; otherwise the
	 * pending request is dropped.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (pendingRequestCode != -1  &&  pendingItemId != -1) {
					requestStoragePermission(pendingRequestCode, pendingItemId);
				}
			} else {
				pendingRequestCode = -1;
				pendingItemId = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Below API 23 (M) there is no runtime write-settings permission, so this reports true.
	 */
	private boolean canWriteSettings() {
		boolean can = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			can = Settings.System.canWrite(this);
		}
		return can;
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Dialog 2 shows track info and dialog 3 is the "getting track info" spinner. Dismissing
	 * either dialog 2 button clears showingTrackInfo. Cancelling the spinner cancels the fetch and
	 * removes dialog 3, so the next showDialog(3) rebuilds it and onPrepareDialog starts a fresh
	 * fetch.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
			case 2:		// track info
				LayoutInflater layoutInflater = LayoutInflater.from(this);
				trackInfoView = layoutInflater.inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							showingTrackInfo = false;
						}
					}) .setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							showingTrackInfo = false;
						}
					}) .create();
				break;
			case 3: {	// getting track info
				    final ProgressDialog progressDialog = new ProgressDialog(this);
					dialog = progressDialog;
					progressDialog.setMessage(getString(R.string.getting_track_info));
					progressDialog.setIndeterminate(true);
					progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							if (trackInfoTask != null) {
								trackInfoTask.cancel(true);
								trackInfoTask = null;
								pendingTrackInfoItem = null;
								removeDialog(3);
							}
						}
					});
				    break;
				}
			default:
				dialog = super.onCreateDialog(id);
		}
		return dialog;
	}

	/**
	 * Records list positions reported by the superclass, ignoring -1.
	 */
	@Override
	protected void onPositionChanged(int param, int source) {
		if (param != -1) {
			lastListPosition = param;
		}
	}

	/**
	 * For dialog 2, each optional section (artist, album, year, stream status, description) is
	 * shown with its heading and divider only when its text is non-empty, and hidden entirely
	 * otherwise. For dialog 3, the fetch for pendingTrackInfoItem is started here, so the spinner
	 * is already showing while it runs.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == 2) {	// track info
			if (showingTrackInfo && trackInfoView != null) {
				TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (titleText != null) {
					// A missing or empty title falls back to the "track has no title" string
					// instead of hiding the title.
					titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0
							? trackInfoTitle : getString(R.string.track_has_no_title));
				}

				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artistText != null) {
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}
					if (artistText != null) {
						artistText.setVisibility(View.GONE);
					}
				}

				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}
					if (albumText != null) {
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.GONE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.GONE);
					}
					if (albumText != null) {
						albumText.setVisibility(View.GONE);
					}
				}

				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackYear != null && trackYear.length() > 0) {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}
					if (yearText != null) {
						yearText.setText(trackYear);
						yearText.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.GONE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.GONE);
					}
					if (yearText != null) {
						yearText.setVisibility(View.GONE);
					}
				}

				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackShoutcast != null && trackShoutcast.length() > 0) {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (shoutcastText != null) {
						shoutcastText.setText(trackShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.GONE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.GONE);
					}
					if (shoutcastText != null) {
						shoutcastText.setVisibility(View.GONE);
					}
				}

				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackDescription != null && trackDescription.length() > 0) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (descriptionText != null) {
						descriptionText.setText(trackDescription);
						descriptionText.setVisibility(View.VISIBLE);
						// Restore the scroll position once the dialog is laid out
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.GONE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.GONE);
					}
					if (descriptionText != null) {
						descriptionText.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == 3) {	// getting track info
			final AudioItem item = pendingTrackInfoItem;
			if (item != null) {
				// A live stream is queried only when its URI differs from lastBadHtml; otherwise
				// the dialog opens at once with empty info. The listener routes every fetch result
				// through showTrackInfoDialog.
				if (item.type.isLiveStream()) {	// live stream
					if (isNewBadHtml(item.uri)) {
						pendingTrackInfoItem = item;
						TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
							@Override
							public void onTrackInfo(TrackInfo2 info) {
								showTrackInfoDialog(item, info);
							}
						};
						StreamInfoTask task = new StreamInfoTask(listener);
						trackInfoTask = task;
						task.execute(item.uri);
					} else {
						showTrackInfoDialog(item, TrackInfo2.empty());
					}
				} else {
					pendingTrackInfoItem = item;
					TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
						@Override
						public void onTrackInfo(TrackInfo2 info) {
							showTrackInfoDialog(item, info);
						}
					};
					// Bundled assets are opened as file descriptors, with the playlist's folder
					// prepended when it is set: folder "audio" and URI "a.mp3" give "audio/a.mp3".
					// An IOException clears the task and pending item, then posts removal of the
					// spinner and an empty-info dialog.
					if (item.isAsset()) {		// bundled asset
						AssetInfoTask task = new AssetInfoTask(listener);
						trackInfoTask = task;
						try {
							String assetPath = item.uri;
							String assetsFolder = playlist != null ? playlist.folder : null;
							if (assetsFolder != null && !"".equals(assetsFolder)) {
								assetPath = assetsFolder + "/" + assetPath;
							}
							AssetFileDescriptor assetFileDescriptor = getAssets().openFd(assetPath);
							task.execute(assetFileDescriptor);
						} catch (IOException ex) {
							ex.printStackTrace();
							trackInfoTask = null;
							pendingTrackInfoItem = null;
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public void run() {
										removeDialog(3);
										showTrackInfoDialog(item, TrackInfo2.empty());
									}
								});
							}
						}
					} else {			// remote streaming
						RemoteInfoTask task = new RemoteInfoTask(listener);
						trackInfoTask = task;
						task.execute(item.uri);
					}
				}
			} else {
				if (handler != null) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							removeDialog(3);
						}
					});
				}
			}
		}
	}

	// region ===== Clicks and context menu =====

	@Override
	public void onClick(View view) {
		if (view != null) {
			int id = view.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
					Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					playIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX",
							playlist != null ? playlist.getCurrentIndex() : 0);
					playIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
					startService(playIntent);
					Analytics.logEvent("Podcast", "Play", "Podcast24852");
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
			} else if (id == R.id.prev) {
				if (isPlaylistPlaying()) {
					startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
				} else if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.next) {
				if (isPlaylistPlaying()) {
					startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
				} else if (playlist != null) {
					playlist.next(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.indicator_shuffle) {
			} else if (id == R.id.indicator_repeat) {
				Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
				switch (repeatMode) {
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
	}

	/**
	 * Opens the episode screen at the tapped position through AdLoader.showInterstitial with an
	 * IntentLauncher. CLEAR_TOP reuses an existing episode screen in the task, and the playlist
	 * goes through the static manager slot.
	 */
	@Override
	public void onItemClick(int position) {
		// Launch episode activity with relevant position and list
		if (position < 0) {
			return;
		}
		Intent intent = new Intent(this, Podcast24852_Episode.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("TRACK_INDEX", position);
		Podcast24852_PlaylistManager.setCurrentPlaylist(playlist);
		AdLoader.showInterstitial(this, new IntentLauncher(this, intent));
	}

	/**
	 * The menu group ID encodes the action and the item ID is the row position, which
	 * onContextItemSelected reads back. Remote items that are not local files and not cached get
	 * download, cancel and stream entries; all other items get play, pause, stop, rewind and
	 * delete. Both sets need a bound cache service; only the header and share entry appear without
	 * it.
	 */
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int position) {
		AudioItem item;
		if (playlist != null && playlist.isValidIndex(position)) {
			item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (audioCacheService != null) {
				if (item != null  &&  item.isRemote()  &&  !item.isLocalFile()  &&  !audioCacheService.isCached(item.uri)) {
					if (cachingEnabled) {
						CacheItem.CacheStatus cacheStatus;
						// Download is offered unless the item is already QUEUED, DOWNLOADING,
						// DOWNLOADED or PLAYING. "Download and play" is additionally hidden while
						// it is STREAMING.
						boolean newToDownload = (audioCacheService != null  &&
								(cacheStatus = audioCacheService.getStatus(item.uri)) != CacheItem.CacheStatus.QUEUED  &&
								cacheStatus != CacheItem.CacheStatus.DOWNLOADING  &&
								cacheStatus != CacheItem.CacheStatus.DOWNLOADED  &&
								cacheStatus != CacheItem.CacheStatus.PLAYING);
						if (newToDownload) {
							if (audioCacheService.getStatus(item.uri) != CacheItem.CacheStatus.STREAMING) {
								menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
							}
							menu.add(12, position, 0, R.string.audio_context_menu_download);
						}
					}
					boolean offerCancel = (audioCacheService != null  &&  audioCacheService.getStatus(item.uri) == CacheItem.CacheStatus.DOWNLOADING);
					if (offerCancel) {
						menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
					}
					CacheItem.CacheStatus itemStatus;
					// Streaming is offered unless the item is already STREAMING, DOWNLOADING,
					// DOWNLOADED or PLAYING.
					boolean offerStream = (audioCacheService != null  &&
							(itemStatus = audioCacheService.getStatus(item.uri)) != CacheItem.CacheStatus.STREAMING  &&
							itemStatus != CacheItem.CacheStatus.DOWNLOADING  &&
							itemStatus != CacheItem.CacheStatus.DOWNLOADED  &&
							itemStatus != CacheItem.CacheStatus.PLAYING);
					if (offerStream) {
						menu.add(14, position, 0, R.string.audio_context_menu_stream);
					}
					boolean thisPlaylist = (audioService != null  &&  playlist.isSamePlaylist(audioService.getPlaylist()));
					boolean thisTrack = (thisPlaylist  &&  playlist.isCurrentIndex(position));
					if (thisTrack  &&  audioService.isPlaying()) {
						menu.add(16, position, 0, R.string.audio_context_menu_pause);
					}
					// Stop and rewind apply to the service's current track. Rewind needs a
					// playback position above 0; for any other track it is offered when the cache
					// service has saved progress above 0.
					if (thisTrack  &&  (audioService.isPlaying() || audioService.isPaused())) {
						menu.add(17, position, 0, R.string.audio_context_menu_stop);
						if (audioService != null  &&  audioService.getPosition() > 0) {
							menu.add(18, position, 0, R.string.audio_context_menu_rewind);
						}
					} else if (audioCacheService.getProgress(item.uri) > 0) {
						menu.add(18, position, 0, R.string.audio_context_menu_rewind);
					}
				} else {
					boolean thisPlaylist = (audioService != null  &&  playlist.isSamePlaylist(audioService.getPlaylist()));
					boolean thisTrack = (thisPlaylist  &&  playlist.isCurrentIndex(position));
					// The playlist's own playbackState decides here: play is shown unless this is
					// the current track and it is Playing, and pause is shown while it is Playing
					// or Preparing.
					AudioService.PlaybackState pausedState = playlist.playbackState;
					if (!thisTrack  ||  pausedState != AudioService.PlaybackState.Playing) {
						menu.add(15, position, 0, R.string.audio_context_menu_play);
					}
					if (thisTrack) {
						if (pausedState == AudioService.PlaybackState.Playing  ||  pausedState == AudioService.PlaybackState.Preparing) {
							menu.add(16, position, 0, R.string.audio_context_menu_pause);
						}
						if (pausedState != AudioService.PlaybackState.Stopped) {
							menu.add(17, position, 0, R.string.audio_context_menu_stop);
						}
						if (audioService != null  &&  audioService.getPosition() > 0) {
							menu.add(18, position, 0, R.string.audio_context_menu_rewind);
						}
					} else if (audioCacheService.getProgress(item.uri) > 0) {
						menu.add(18, position, 0, R.string.audio_context_menu_rewind);
					}
					if (item != null  &&  audioCacheService.isCached(item.uri)) {
						menu.add(19, position, 0, R.string.audio_context_menu_delete);
					}
				}
			}
			if (shareContextEnabled) {
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * Composes "title (artist, album, date) uri" from the non-empty parts, wrapped in the
	 * listening_to string. For example, title "T", artist "A", album "B", no date and URI "u" give
	 * listening_to("T (A, B) u"). Dates are parsed by DateParser and shown with an abbreviated
	 * month. With no title only the URI is used, and a null item yields listening_to("").
	 */
	private String buildNowPlayingText(AudioItem item) {
		String nowPlaying = "";
		if (item != null) {
			String title = item.title;
			if (title != null  &&  title.length() > 0) {
				nowPlaying = title;
				String artist = item.artist;
				String album = item.album;
				String year = item.date;
				boolean haveArtist = (artist != null  &&  artist.length() > 0);
				boolean haveAlbum = (album != null  &&  album.length() > 0);
				boolean haveYear = (year != null  &&  year.length() > 0);
				if (haveArtist || haveAlbum || haveYear) {
					nowPlaying += " (";
					if (haveArtist) {
						nowPlaying += artist;
						if (haveAlbum) {
							nowPlaying += ", " + album;
						}
						if (haveYear) {
							Date yearDate = DateParser.parse(year);
							nowPlaying += ", " + DateUtils.formatDateTime(this, yearDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH);
						}
					} else if (haveAlbum) {
						nowPlaying += album;
						if (haveYear) {
							Date yearDate = DateParser.parse(year);
							nowPlaying += ", " + DateUtils.formatDateTime(this, yearDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH);
						}
					} else if (haveYear) {
						Date yearDate = DateParser.parse(year);
						nowPlaying += DateUtils.formatDateTime(this, yearDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH);
					}
					nowPlaying += ")";
				}
				if (nowPlaying.length() > 0) {
					nowPlaying += " ";
				}
				nowPlaying += item.uri;
			} else {
				String url = item.uri;
				if (url != null  &&  url.length() > 0) {
					nowPlaying = item.uri;
				}
			}
		}
		return getString(R.string.listening_to, nowPlaying);
	}

	/**
	 * The item ID is the list position set in onCreateItemContextMenu; -1 and unknown groups go to
	 * the superclass. Every handled group returns true, even when a guard inside it skipped the
	 * action.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int position = item.getItemId();
		if (position == -1) {
			return super.onContextItemSelected(item);
		}
		Intent playIntent;
		AudioItem audioItem;
		switch (item.getGroupId()) {
			case 6:
				if (playlist != null) {
					AudioItem selectedItem = playlist.getItem(position);
					if (selectedItem != null) {
						pendingTrackInfoItem = selectedItem;
						showDialog(3);
					}
				}
				break;

			// Groups 1 to 3 set the item as ringtone, notification or alarm. If write-settings is
			// already allowed, the storage permission is checked next; otherwise the system
			// settings screen is requested first and the flow resumes in onActivityResult.
			case 1:
				if (ringtoneEnabled) {
					if (canWriteSettings()) {
						requestStoragePermission(1, position);
					} else {
						requestWriteSettingsPermission(1, position);
					}
				}
				break;

			case 2:
				if (notificationEnabled) {
					if (canWriteSettings()) {
						requestStoragePermission(2, position);
					} else {
						requestWriteSettingsPermission(2, position);
					}
				}
				break;

			case 3:
				if (alarmEnabled) {
					if (canWriteSettings()) {
						requestStoragePermission(3, position);
					} else {
						requestWriteSettingsPermission(3, position);
					}
				}
				break;

			// Download-and-play: the PendingIntent gets a fresh request code from
			// RequestCodes.next, because PendingIntents that differ only in extras would otherwise
			// match and return the earlier one. The cache service fires it when the download
			// completes. Without a bound cache the same data goes in a DOWNLOAD service intent.
			case 11:
				if (playlist != null) {
					audioItem = playlist.getItem(position);
					if (audioItem != null  &&  audioItem.isRemote()  &&  !audioItem.type.isLiveStream()) {
						String audioItemTitle = audioItem.title;
						int requestId = RequestCodes.next();
						PendingIntent playPendingIntent = createPlayPendingIntent(this, playlist, position, audioItemTitle, requestId);
						if (playPendingIntent != null) {
							if (audioCacheService != null) {
								audioCacheService.startDownloadWithAutoplay(audioItem.uri, false, true, playPendingIntent);
							} else {
								Intent downloadIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", audioItem.uri);
								downloadIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", true);
								downloadIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY_INTENT", playPendingIntent);
								startService(downloadIntent);
							}
							Analytics.logEvent("Podcast", "Play", "Podcast24852");
						} else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
				break;

			// Plain download of a remote, non-live item, either through the bound service or
			// through a DOWNLOAD intent with AUTOPLAY false.
			case 12:
				if (playlist != null) {
					audioItem = playlist.getItem(position);
					if (audioItem != null  &&  audioItem.isRemote()  &&  !audioItem.type.isLiveStream()) {
						if (audioCacheService != null) {
							audioCacheService.startDownload(audioItem.uri, false);
						} else {
							Intent downloadIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", audioItem.uri);
							downloadIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", false);
							startService(downloadIntent);
						}
					}
				}
				break;

			case 13:
				if (playlist != null  &&  audioCacheService != null) {
					audioItem = playlist.getItem(position);
					if (audioItem != null) {
						audioCacheService.cancelDownload(audioItem.uri);
					}
				}
				break;

			case 19:
				if (playlist != null) {
					audioItem = playlist.getItem(position);
					if (audioItem != null) {
						if (audioCacheService != null) {
							audioCacheService.deleteItem(audioItem.uri);
						} else {
							Intent deleteIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							deleteIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", audioItem.uri);
							startService(deleteIntent);
						}
					}
				}
				break;

			case 14:
			case 15:
				playTrack(position);
				Analytics.logEvent("Podcast", "Play", "Podcast24852");
				break;

			// Pause and stop act only when the row is the service's current track in this same
			// playlist; otherwise the menu choice does nothing.
			case 16:
				if (audioService != null  &&  playlist != null) {
					boolean thisPlaylist = (playlist.isSamePlaylist(audioService.getPlaylist()));
					boolean thisTrack = (thisPlaylist  &&  playlist.isCurrentIndex(position));
					if (thisTrack) {
						audioService.playerType = 2;
						audioService.setActive(true);
						playIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(playIntent);
					}
				}
				break;

			case 17:
				if (audioService != null  &&  playlist != null) {
					boolean thisPlaylist = (playlist.isSamePlaylist(audioService.getPlaylist()));
					boolean thisTrack = (thisPlaylist  &&  playlist.isCurrentIndex(position));
					if (thisTrack) {
						audioService.playerType = 2;
						audioService.setActive(true);
						playIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(playIntent);
					}
				}
				break;

			// Rewind. For the service's current track it seeks the player to 0 and clears the
			// saved progress; for any other track only the saved progress is cleared, which needs
			// a bound cache. Rows are redrawn only when something changed.
			case 18:
				if (audioService != null  &&  playlist != null) {
					boolean changed = false;
					boolean thisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
					boolean thisTrack = thisPlaylist  &&  playlist.isCurrentIndex(position);
					if (thisTrack) {
						audioService.playerType = 2;
						audioService.setActive(true);
						audioService.seekTo(0);
						if (audioCacheService != null) {
							audioCacheService.setProgress(playlist.getUri(position), 0);
						}
						changed = true;
					} else {
						if (audioCacheService != null) {
							audioCacheService.setProgress(playlist.getUri(position), 0);
							changed = true;
						}
					}
					if (changed) {
						RecyclerView.Adapter playlistAdapter = recyclerView.getAdapter();
						if (playlistAdapter != null) {
							playlistAdapter.notifyDataSetChanged();
						}
					}
				}
				break;

			case 4:
				if (shareContextEnabled) {
					Intent shareIntent = null;
					if (playlist != null) {
						audioItem = playlist.getItem(position);
						if (audioItem != null) {
							String nowPlaying = buildNowPlayingText(audioItem);
							if (nowPlaying.length() == 0) {
								nowPlaying = getString(R.string.listening_to, AppUtils.getAppName(this, appNameId));
							}
							shareIntent = new Intent();
							shareIntent.setAction(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (shareIntent != null) {
						startActivity(shareIntent);
					}
				}
			break;

			default:
				return super.onContextItemSelected(item);
		}
		return true;
	}

	/**
	 * Wraps createPlayIntent in a service PendingIntent with the given request code and no flags;
	 * used as the autoplay action after a download.
	 */
	static PendingIntent createPlayPendingIntent(Context context, Playlist playlist, int position, String title, int requestId) {
		return PendingIntent.getService(context, requestId, createPlayIntent(context, playlist, position, title), 0);
	}

	/**
	 * Targets AudioService directly with the PLAY action. It carries the track index, player type
	 * 2, the playlist id (when a playlist exists), the manager's action prefix and the title (when
	 * non-empty). It also carries a second PendingIntent, built from
	 * PlaylistManager.createLoadIntent for the playlist JSON file and given its own request code,
	 * under PLAYLIST_LOAD_INTENT.
	 */
	private static Intent createPlayIntent(Context context, Playlist playlist, int position, String title) {
		Intent playIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PLAY", null, context, AudioService.class);
		playIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", position);
		playIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
		if (playlist != null) {
			playIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYLIST_ID", playlist.id);
		}
		playIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYLIST_MANAGER_PREFIX", Podcast24852_PlaylistManager.getActionPrefix());
		if (title != null && !title.isEmpty()) {
			playIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TITLE", title);
		}
		Intent loadIntent = Podcast24852_PlaylistManager.createLoadIntent(context, "Podcast24852_playlist.json");
		playIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYLIST_LOAD_INTENT",
				PendingIntent.getService(context, RequestCodes.next(), loadIntent, 0));
		return playIntent;
	}

	/**
	 * OK and Cancel share one listener, which tells them apart by the button code it receives;
	 * dismissing the dialog goes to cancelListener instead.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * Records the pending request, then checks storage write access. Without it, the app shows a
	 * rationale dialog when Android suggests one, otherwise it requests directly with the type as
	 * request code, and the result lands in onRequestPermissionsResult. With access already
	 * granted, it applies the sound now (type 3 maps to setAsSound type 4) and clears the pending
	 * state.
	 */
	private void requestStoragePermission(int type, int position) {
		pendingRequestCode = type;
		pendingItemId = position;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(final DialogInterface dialog, final int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions(Podcast24852.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
										break;

									default:
										pendingRequestCode = -1;
										pendingItemId = -1;
								}
							}
						}, new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(final DialogInterface dialog) {
								pendingRequestCode = -1;
								pendingItemId = -1;
							}
						});
			} else {
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
			}
		} else {
			switch (type) {
				case 1:
					setAsSound(position, 1);
					break;

				case 2:
					setAsSound(position, 2);
					break;

				case 3:
					setAsSound(position, 4);
					break;
			}
			pendingRequestCode = -1;
			pendingItemId = -1;
		}
	}

	/**
	 * Opens the system write-settings page for this package with request code 50; declining or
	 * cancelling the explanation dialog drops the pending request.
	 */
	private void requestWriteSettingsPermission(int type, int position) {
		pendingRequestCode = type;
		pendingItemId = position;
		showConfirmDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(final DialogInterface dialog, final int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:" + "uk.dralarix.gospel.sermons.christian.podcasts"));
								startActivityForResult(intent, 50);
								break;

							default:
								pendingRequestCode = -1;
								pendingItemId = -1;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(final DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingItemId = -1;
					}
				});
	}

	/**
	 * Checks in order: external storage mounted, playlist present, valid item, not a live stream,
	 * and, for ringtones only (type 1), a phone radio. Each failure shows its own toast. When all
	 * pass, the item, the playlist folder and the type are sent to SetRingtoneService.
	 */
	private void setAsSound(int position, int type) {
		if (!isExternalStorageMounted()) {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
		} else {
			if (playlist == null) {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			} else {
				AudioItem audioItem = null;
				if (playlist.isValidIndex(position)) {
					audioItem = playlist.getItem(position);
				}
				if (audioItem == null) {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				} else {
					if (audioItem.type.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
					} else if (!hasPhoneService() && type == 1) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					} else {
						Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
						setRingtoneIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.AUDIO_ITEM", audioItem);
						setRingtoneIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						setRingtoneIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.RINGTONE_TYPE", type);
						startService(setRingtoneIntent);
					}
				}
			}
		}
	}

	// endregion

	// region ===== On created =====

	private LocalBroadcastManager broadcastManager;

	/**
	 * Control whether the context menu offers share and whether the options menu keeps the share
	 * action.
	 */
	private boolean shareContextEnabled = true;
	private boolean shareMenuEnabled = true;

	/**
	 * Sets up the list, restores saved track-info and refresh state, then obtains the playlist.
	 * When the manager is already loading or expanding, no new job starts. Otherwise an expandable
	 * playlist is loaded through the manager, and a fixed one is built inline and shown at once.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setActivityTitle(R.string.Podcast24852_activity_title);
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		boolean needTrackInfo = false;
		// Restores the track-info state saved in onSaveInstanceState. needTrackInfo records
		// whether a fetch was in progress.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			needTrackInfo = (pendingTrackInfoItem != null);
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackYear = savedInstanceState.getString("TrackInfoYear");
			trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");

			if (statusText != null) {
				setStatusText(statusText);
			}

			refreshAnimationPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		// Initialisations
		Intent intent = getIntent();
		if (intent != null) {
			// The "AutoPlayTrack" extra, or -1 when absent, picks a track to start once the
			// service and playlist are both available.
			autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		pendingAutoPlay = false;

		if (Podcast24852_PlaylistManager.isLoadingOrExpanding(this)) {
			if (savedInstanceState == null) {	// first time only
				// The expandable flag is computed here only for a fresh instance; a recreated
				// instance keeps the value restored from the saved state above.
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Podcast24852_track_types, R.array.Podcast24852_track_files);
			}
			if (Podcast24852_PlaylistManager.isExpanding(this)) {
				updateRefreshAction();
			}
		} else {
			boolean needExpand;
			playlistExpandable = Playlist.isExpandable(this, R.array.Podcast24852_track_types, R.array.Podcast24852_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// With no track-info dialog showing or pending, the saved playlist is loaded with
				// a one-day (86,400,000 ms) max age; otherwise the max age passed is 0.
				needExpand = !showingTrackInfo && !needTrackInfo;
				loadPlaylist(needExpand ? (24 * 60 * 60 * 1000) : 0);
			} else {
				// A non-expandable playlist is built synchronously from the four resource arrays,
				// so no manager broadcast is involved.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.path = "Podcast24852/podcast_playlist_407387_214224_24852";
				Playlist.PlaylistExpander listExpander = expander.fromResources(this, R.array.Podcast24852_track_files, R.array.Podcast24852_track_titles,
						   R.array.Podcast24852_track_descriptions, R.array.Podcast24852_track_types);
				listExpander.source = Playlist.PlaylistSource.MANUAL;
				listExpander.shuffleMode = getShuffleMode();
				listExpander.repeatMode = Playlist.RepeatMode.OFF;
				listExpander.itemClassName = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24852_Episode";
				playlist = listExpander.build();
				refreshTrackList();
			}
		}

		// Volume keys control the music stream
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Load ad, if there is one
		AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		// Records the current display rotation in displayRotation.
		Display td = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (td != null) {
			displayRotation = td.getRotation();
		}
	}

	/**
	 * The adapter is created on the first call; later calls swap in the current playlist and
	 * attach the cache if it is bound. Then the scroll position is restored and any requested
	 * autoplay is handled. A requested track plays when the service is stopped, or paused on a
	 * different playlist, and the request is cleared either way; pendingAutoPlay plays track 0
	 * under the same condition.
	 */
	private void refreshTrackList() {
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
														playlist, audioCacheService, R.layout.podcast_list_row_podcast24852));
		} else {
			PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (playlistAdapter != null) {
				playlistAdapter.setPlaylist(playlist);
				if (audioCacheService != null) {
					playlistAdapter.setCache(audioCacheService);
				}
			}
		}
		restoreListPosition();
		if (playlist != null && audioService != null) {
			if (autoPlayTrackIndex >= 0) {
				boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
				// && binds tighter than ||, so this reads: stopped, or (paused and on another
				// playlist).
				if (audioService.isStopped() ||
					audioService.isPaused() && !sameList) {
					playTrack(autoPlayTrackIndex);
				}
				autoPlayTrackIndex = -1;
			} else {
				if (!pendingAutoPlay) {
					return;
				}
				boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() ||
					audioService.isPaused() && !sameList) {
					playTrack(0);
				}
			}
			pendingAutoPlay = false;
		}
	}

	// endregion

	// region ===== Starting or binding Audio Service (media player) =====

	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			audioServiceConnected = true;
			updateSeekBar();

			if (playlist != null && audioService != null) {
				Playlist service0Playlist = audioService.getPlaylist();
				if (service0Playlist != null  &&  service0Playlist.size() != 0) {
					if (playlist.isSamePlaylist(service0Playlist)) {
						playlist = service0Playlist;
						audioService.playerType = 2;
						// updateCacheViews returns true, so the service is marked active here.
						audioService.setActive(updateCacheViews());
						updateCacheViews();
						PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (playlistAdapter != null) {
							playlistAdapter.setPlaylist(service0Playlist);
						}
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
					audioService.setActive(updateCacheViews());
				}
				updateCacheViews();
				startCacheStatusTask();
				if (autoPlayTrackIndex >= 0) {
					playTrack(autoPlayTrackIndex);
					autoPlayTrackIndex = -1;
					pendingAutoPlay = false;
				} else if (pendingAutoPlay) {
					playTrack(0);
					pendingAutoPlay = false;
				}
			}
			supportInvalidateOptionsMenu();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			audioServiceConnected = false;
		}
	};

	/**
	 * Makes position current, then asks the service to play it. Saved progress from the cache (any
	 * value 0 or above) is passed as SEEK_TO so the episode resumes where it stopped. If the
	 * service is not yet connected, it is also bound with the same intent. The adapter's item at
	 * position is required; without it or the service nothing is sent.
	 */
	private void playTrack(int position) {
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem audioItem = ((adapter != null) ? (AudioItem) adapter.getItem(position) : null);
		if (audioItem != null  && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 2;
			audioService.setActive(true);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", position);
			if (audioCacheService != null) {
				int seekPosition = audioCacheService.getProgress(audioItem.uri);
				if (seekPosition >= 0) {
					intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_TO", seekPosition);
				}
			}
			startService(intent);
			trackTitleText = null;
			if (!audioServiceConnected) {
				audioBindRequested = true;
				bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
			}
		}
	}

	// endregion

	// region ===== Starting or binding Audio Cache Service =====

	private ServiceConnection cacheConnection = new ServiceConnection() {
		// Binding callback for AudioCacheService: selects the shared cache file and merges this
		// podcast's file into it. It then marks the service active if it plays this playlist,
		// gives the adapter the cache and runs a status scan. On disconnect the adapter is
		// detached from the cache.
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			audioServiceBound = true;
			audioCacheService.selectCache("audio_cache.dat");
			audioCacheService.loadAndMerge("Podcast24852_cache.dat");
			updateCacheViews();
			if (audioService != null && playlist != null
					&& playlist.isSamePlaylist(audioService.getPlaylist())) {
				audioService.setActive(true);
			}
			PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (playlistAdapter != null) {
				playlistAdapter.setCache(audioCacheService);
			}
			startCacheStatusTask();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			audioServiceBound = false;
			adapterSnapshot = null;
			updateCacheViews();
			PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (playlistAdapter != null) {
				playlistAdapter.setCache((CacheSnapshot) null);
			}
		}
	};

	/**
	 * Each call creates and runs a fresh CacheStatusTask; the field keeps only the latest one,
	 * which onStop cancels.
	 */
	private void startCacheStatusTask() {
		cacheStatusTask = new CacheStatusTask();
		if (cacheStatusTask != null) {
			cacheStatusTask.execute();
		}
	}

	// endregion

	// region ===== Player resources & helper methods =====

	private Playlist playlist;

	private SeekBar seekBar;
	private TextView currentTimeText;
	private TextView trackTitleText;

	private boolean audioServiceConnected = false;
	private boolean audioBindRequested = false;

	/**
	 * With these false, the ringtone, notification and alarm context-menu groups do nothing.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;

	private boolean blinkVisible = false;

	/**
	 * Created on the thread that constructs the activity and used to post dialog changes from task
	 * callbacks onto that thread.
	 */
	private final Handler handler = new Handler();

	/**
	 * Each run flips the current-time text between visible and invisible.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (currentTimeText != null) {
				currentTimeText.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	private int progressSnapshot = -536870913;
	private int durationSnapshot = -536870913;

	/**
	 * Copies the service's position into the seek bar and time text, showing 0:00 when the
	 * position is -1. It re-posts itself every 1000 ms only while the service is playing. Without
	 * a seek bar it calls updateSeekBar instead.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService == null) {
				return;
			}
			if (seekBar != null) {
				int progress = audioService.getPosition();
				if (progress != -1) {
					seekBar.setProgress(progress);
					setCurrentTimeText(formatTime(progress));
				} else {
					seekBar.setProgress(progress);
					setCurrentTimeText("0:00");
				}
				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000);
				}
				return;
			}
			updateSeekBar();
		}
	};

	private CacheStatusTask cacheStatusTask;

	/**
	 * Remembers the text so it survives recreation, and looks the title view up by id when the
	 * cached reference is null.
	 */
	private void setStatusText(String text) {
		statusText = text;
		if (trackTitleText == null) {
			trackTitleText = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleText != null) {
			trackTitleText.setText(text);
		}
	}

	private void setCurrentTimeText(String text) {
		if (currentTimeText == null) {
			currentTimeText = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeText != null) {
			currentTimeText.setText(text);
		}
	}

	private static String formatTime(int millis) {
		return TimeFormatter.format(millis);
	}

	private static boolean updateSeekBar() {
		return false;
	}

	private static boolean updateNowPlayingText() {
		return false;
	}

	/**
	 * Returns true; audioConnection passes this result to AudioService.setActive.
	 */
	private static boolean updateCacheViews() {
		return true;
	}

	private static boolean updatePlaylistViews() {
		return false;
	}

	private static Playlist.RepeatMode getRepeatMode() {
		return Playlist.RepeatMode.OFF;
	}

	/**
	 * Returns SEQUENTIAL; expandPlaylist, onCreate and PlaylistManagerReceiver apply the result to
	 * each playlist they build or install.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			} else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			} else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	/**
	 * Applies the mode to the service and the playlist, and persists its enum name under
	 * REPEAT_MODE in a shared preferences file. It shows a toast only for non-empty text.
	 */
	protected void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		SharedPreferences sharedPreferences = getSharedPreferences("uk.dralarix.gospel.sermons.christian.podcasts.SoundBoardActivity", MODE_PRIVATE);
		if (sharedPreferences != null) {
			SharedPreferences.Editor prefsEditor = sharedPreferences.edit();
			if (prefsEditor != null) {
				prefsEditor.putString("REPEAT_MODE", repeatMode.name());
				prefsEditor.commit();
			}
		}
		if (toastText != null  &&  toastText.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(toastText);
				toast.show();
			}
		}
	}

	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * False only when a TelephonyManager exists and reports PHONE_TYPE_NONE, as on devices without
	 * a phone radio; setAsSound then refuses ringtones.
	 */
	private boolean hasPhoneService() {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		return (telephonyManager == null  ||  telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	/**
	 * Maps setAsSound types 1, 2 and 4 to their display names; any other value throws
	 * IllegalArgumentException.
	 */
	private String getSoundTypeName(int type) {
		int id;
		switch (type) {
			case 1:
				id = R.string.ringtone;
				break;
			case 2:
				id = R.string.notification_sound;
				break;
			case 4:
				id = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
		}
		return getString(id);
	}

	/**
	 * True only with a bound cache and a non-empty file name whose resolved cache path exists on
	 * disk.
	 */
	private boolean isCachedFile(String fileName) {
		AudioCacheService audioCacheService = this.audioCacheService;
		return (audioCacheService != null
				&& fileName != null
				&& fileName.length() > 0
				&& new File(audioCacheService.getFilePath(fileName)).exists());
	}

	/**
	 * Hands a newly loaded playlist to the service while keeping its place. If the service's
	 * playlist no longer matches the activity's but is the same list, the service's current item
	 * is found in the new list: first by the service index, then by indexOf, then by URI. That
	 * index is applied when valid, along with the service's playback state. A different list makes
	 * it return without touching the service.
	 */
	private static void syncPlaylistFromService(Podcast24852 activity, Playlist newPlaylist) {
		if (activity.audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = activity.audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepare();
				if (!servicePlaylist.matches((Object) activity.playlist)) {
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					int index = servicePlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(newPlaylist.getItem(index), activity.audioService.getCurrentItem())) {
						AudioItem currentItem = activity.audioService.getCurrentItem();
						if (currentItem != null) {
							index = newPlaylist.indexOf(currentItem);
							if (index == -1) {
								index = newPlaylist.indexOfUri(currentItem.uri);
							}
						} else {
							index = -1;
						}
					}
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				newPlaylist.playbackState = activity.audioService.getState();
			}
			activity.audioService.setPlaylist(newPlaylist);
			activity.audioService.playerType = 2;
		}
	}

	// ==================== Cache status ====================

	final class CacheStatusTask extends AsyncTask<Void, Void, Boolean> {
		@Override
		protected Boolean doInBackground(Void... params) {
			AudioCacheService audioCacheService = Podcast24852.this.audioCacheService;
			boolean changed = false;

			if (playlist != null  &&  audioCacheService != null) {
				boolean caching = StorageUtils.isExternalStorageAvailable();
				boolean cleanup = StorageUtils.isDownloadAllowed();
				if (audioService != null) {
					boolean playlistPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
					AudioItem currentItem = (playlistPlaying ? audioService.getCurrentItem() : AudioItem.empty());

					int count = playlist.size();
					for (int i = 0; i < count  &&  !isCancelled(); ++i) {
						AudioItem item = playlist.getItem(i);
						if (item == null) {
							continue;
						}
						String uri = item.uri;
						boolean isCurrentItem = item.isSameAs(currentItem);

						// Remove stale cache data
						if (audioCacheService.isCached(uri)) {
							CacheItem cacheItem = audioCacheService.getItem(uri);
							// An item marked available whose file is gone, or storage is
							// unavailable, becomes unavailable. An unavailable DOWNLOADED item
							// becomes available again if its file exists, or is reset to NONE if
							// it does not.
							if (cacheItem.available) {
								boolean fileCache = (caching && isCachedFile(cacheItem.fileName));
								if (!fileCache) {
									audioCacheService.setAvailable(uri, false);
									changed = true;
								}
							} else {
								if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
									boolean fileCache = (caching && isCachedFile(cacheItem.fileName));
									if (fileCache) {
										audioCacheService.setAvailable(uri, true);
									} else {
										audioCacheService.setStatus(uri, CacheItem.CacheStatus.NONE);
									}
									changed = true;
								}
							}
							CacheItem.CacheStatus cacheStatus = cacheItem.status;
							// QUEUED downloads restart when StorageUtils allows downloading.
							// PLAYING or STREAMING marks left on items that are not the service's
							// current track of this playlist become STOPPED.
							if (cleanup && cacheStatus == CacheItem.CacheStatus.QUEUED) {
								// Resume a queued download
								if (item.isRemote() && !item.type.isLiveStream()) {
									audioCacheService.startDownload(item.uri, false);
								}
							} else if ((cacheStatus == CacheItem.CacheStatus.PLAYING ||
									   cacheStatus == CacheItem.CacheStatus.STREAMING) &&
									   (!playlistPlaying || !isCurrentItem)) {
								audioCacheService.setStatus(uri, CacheItem.CacheStatus.STOPPED);
								changed = true;
							}
						}

						// The current item's status mirrors the player: STREAMING or PLAYING while
						// playing, PAUSED when paused; any other player state skips the write.
						if (playlistPlaying && isCurrentItem) {
							CacheItem.CacheStatus status;
							if (audioService.isPlaying()) {
								status = audioService.isStreaming() ?
										CacheItem.CacheStatus.STREAMING :
										CacheItem.CacheStatus.PLAYING;
							} else if (audioService.isPaused()) {
								status = CacheItem.CacheStatus.PAUSED;
							} else {
								continue;
							}
							audioCacheService.setStatus(uri, status);
							changed = true;
						}
					}
				} else {
					int count = playlist.size();
					for (int i = 0; i < count  &&  !isCancelled(); ++i) {
						AudioItem item = playlist.getItem(i);
						if (item == null) {
							continue;
						}
						String uri = item.uri;

						// Remove stale cache data
						if (audioCacheService.isCached(uri)) {
							CacheItem cacheItem = audioCacheService.getItem(uri);
							if (cacheItem.available) {
								boolean fileCache = (caching && isCachedFile(cacheItem.fileName));
								if (!fileCache) {
									audioCacheService.setAvailable(uri, false);
									changed = true;
								}
							} else {
								if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
									boolean fileCache = (caching && isCachedFile(cacheItem.fileName));
									if (fileCache) {
										audioCacheService.setAvailable(uri, true);
									} else {
										audioCacheService.setStatus(uri, CacheItem.CacheStatus.NONE);
									}
									changed = true;
								}
							}
						}
					}
				}
			}

			return changed;
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected void onPostExecute(Boolean changed) {
			// Rows are redrawn only when the scan changed something and was not cancelled.
			if (!isCancelled()  &&  changed  &&  recyclerView != null) {
				RecyclerView.Adapter cacheStatusAdapter = recyclerView.getAdapter();
				if (cacheStatusAdapter != null) {
					cacheStatusAdapter.notifyDataSetChanged();
				}
			}
		}
	}

	// ==================== Track info ====================

	private View trackInfoView;
	/**
	 * Fields shown by track-info dialog 2; they are filled by fillTrackInfo and saved and restored
	 * across recreation.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackYear;
	String trackShoutcast;
	String trackDescription;

	boolean showingTrackInfo;
	AudioItem pendingTrackInfoItem;
	TrackInfoTask trackInfoTask;
	/**
	 * Compared against a URI by isNewBadHtml to decide whether a live stream is queried; restored
	 * from saved state in onCreate.
	 */
	volatile String lastBadHtml;

	/**
	 * Reached from the fetch listeners and the error paths. The task state is cleared at once, and
	 * the dialog swap is posted to the handler: remove the spinner, fill the fields, reset the
	 * scroll to the top, then show dialog 2.
	 */
	private void showTrackInfoDialog(final AudioItem item, final TrackInfo2 info) {
		trackInfoTask = null;
		pendingTrackInfoItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(3);
					fillTrackInfo(item, info);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isNewBadHtml(item.uri);
				}
			});
		}
	}

	/**
	 * With real stream info, the title gets the current song after two line breaks. A block of
	 * status, current/unique/peak/max listeners and bitrate lines goes into the stream-status
	 * section. Artist, album and year are cleared, so those sections are hidden, and the
	 * description comes from the item. Empty info is recognised by reference comparison with
	 * TrackInfo2.empty().
	 */
	private void fillTrackInfo(AudioItem item, TrackInfo2 info) {
		String shoutcastText;
		if (info != null  &&  info != TrackInfo2.empty()) {
			String NEW_LINE = System.getProperty("line.separator");
			if (info.getSongTitle().length() > 0) {
				trackInfoTitle = item.title + NEW_LINE + NEW_LINE + info.getSongTitle();
			} else {
				trackInfoTitle = item.title;
			}
			StringBuilder textBuilder = new StringBuilder();
			if (info.online != 0) {
				textBuilder.append(getString(R.string.metadata_status_online)).append(NEW_LINE);
			} else {
				textBuilder.append(getString(R.string.metadata_status_offline)).append(NEW_LINE);
			}
			textBuilder.append(getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)).append(NEW_LINE);
			textBuilder.append(getString(R.string.metadata_peak_listeners, info.peakListeners)).append(NEW_LINE);
			textBuilder.append(getString(R.string.metadata_max_listeners, info.maxListeners)).append(NEW_LINE);
			textBuilder.append(getString(R.string.metadata_bitrate, info.bitrate));
			shoutcastText = textBuilder.toString();
		} else {
			trackInfoTitle = item.title;
			shoutcastText = "";
		}
		trackShoutcast = shoutcastText;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackYear = "";
		trackDescription = item.description;
	}

	/**
	 * True for any non-null location that differs from lastBadHtml, including every non-null
	 * location while lastBadHtml is null.
	 */
	private boolean isNewBadHtml(String location) {
		return location != null && !location.equals(lastBadHtml);
	}

	/**
	 * True when the bound service holds this same playlist; prev, next and the
	 * AudioServiceReceiver filter rely on it.
	 */
	private boolean isPlaylistPlaying() {
		return audioService != null  &&  playlist != null  &&  playlist.isSamePlaylist(audioService.getPlaylist());
	}

	private boolean canPlay() {
		return audioService != null;
	}

	// endregion

	// region ===== Broadcast receivers ==========

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			updateCacheViews();
			String action = intent.getAction();
			if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADED".equals(action)  ||
					   "uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
				if (fromUri != null  &&  fromUri.length() > 0  &&  playlist != null) {
					playlist.indexOfUri(fromUri);
				}
			} else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DELETED".equals(action)) {
				String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
				if (fromUri != null  &&  fromUri.length() > 0  &&  playlist != null) {
					if (playlist.indexOfUri(fromUri) != -1) {
						Toast.makeText(Podcast24852.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
					}
				}
			} else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.LOADED".equals(action)) {
				String fileName = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FILENAME");
				if (fileName != null  &&
					(fileName.equals("audio_cache.dat")  ||
					 fileName.equals("Podcast24852_cache.dat"))) {
					startCacheStatusTask();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			} else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.CANCELLED".equals(action)) {
			} else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.ERROR_MESSAGE");
				if (errorMessage != null  &&  errorMessage.length() > 0) {
					Toast.makeText(Podcast24852.this, errorMessage, Toast.LENGTH_LONG).show();
				}
			}
		}
	}

	/**
	 * Every broadcast is ignored unless the service is playing this activity's playlist.
	 * STATE_CHANGED redraws the rows, POSITION_CHANGED moves the seek bar and time text, and ERROR
	 * shows the message as status text.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!isPlaylistPlaying()) {
				return;
			}
			if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.STATE_CHANGED".equals(action)) {
				intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.STATE");
				intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 0);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int position = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTimeText(formatTime(position));
				} else {
					updateSeekBar();
				}
			} else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				updateNowPlayingText();
			} else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setStatusText(errorMessage);
				}
			}
		}
	}

	/**
	 * Registered for the RINGTONE_SET and ERROR broadcasts in onStart; its onReceive has an empty
	 * body.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Installs playlists produced by the manager. On LOADED or EXPANDED, whether the service
	 * should follow is decided against the old playlist before it is replaced. The manager's
	 * playlist then gets the repeat and shuffle modes, is synced with the service and shown.
	 * NOT_LOADED falls back to expansion, and an ERROR with status ERROR_EXPANDING stops the
	 * refresh animation.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24852.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				boolean isPlaylistPlaying = (audioService != null  &&
						(audioService.getPlaylist() == null  ||  audioService.getPlaylist().isSamePlaylist(playlist)));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist managerPlaylist = Podcast24852_PlaylistManager.getCurrentPlaylist();
				if (managerPlaylist != null) {
					playlist = managerPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncPlaylistFromService(Podcast24852.this, playlist);
					refreshTrackList();
					// Only the LOADED path writes the playlist back; the expansion request already
					// asks the manager to save after expanding.
					savePlaylist();
					if (isPlaylistPlaying) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
					updatePlaylistViews();
					updateSeekBar();
					updateCacheViews();
					supportInvalidateOptionsMenu();
				}
			} else if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24852.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
			} else if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24852.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean isPlaylistPlaying = (audioService != null  &&
						(audioService.getPlaylist() == null  ||  audioService.getPlaylist().isSamePlaylist(playlist)));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist managerPlaylist = Podcast24852_PlaylistManager.getCurrentPlaylist();
				if (managerPlaylist != null) {
					playlist = managerPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncPlaylistFromService(Podcast24852.this, playlist);
					refreshTrackList();
					if (isPlaylistPlaying) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
					updateCacheViews();
					supportInvalidateOptionsMenu();
				}
				stopRefreshAnimation();
			} else if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24852.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24852.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusName = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.STATUS");
				if (statusName != null) {
					// PlaylistStatus.valueOf throws IllegalArgumentException if the extra holds a
					// name that is not in the enum.
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(statusName);
					switch (playlistStatus) {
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

	// endregion

	private int autoPlayTrackIndex = -1;
	/**
	 * When true, refreshTrackList and audioConnection start track 0 once both the playlist and the
	 * service are present; onCreate resets it to false.
	 */
	private boolean pendingAutoPlay;
}
