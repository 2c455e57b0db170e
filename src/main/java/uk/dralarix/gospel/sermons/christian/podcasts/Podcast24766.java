/*
 * Shows one podcast's episode list and drives playback of it through a bound audio service, while
 * a second bound cache service tracks downloads, saved positions and cached files for each episode
 * URI. The playlist comes either straight from resource arrays or from a playlist manager service
 * that loads, expands and saves it and reports back through local broadcasts handled by the inner
 * receivers. onStart binds both services and registers the receivers, and onStop saves the
 * playlist, unbinds and unregisters, so the cache service field is null outside that period and
 * code throughout checks both service fields for null. When the audio service connects, the
 * activity and service settle on one Playlist instance, a CacheRefreshTask reconciles cache
 * records with files on storage, and any pending autoplay request runs. Context menu entries,
 * option items and button clicks become intents sent to the services, and a two-dialog flow
 * fetches and shows track information.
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
import android.content.DialogInterface.OnCancelListener;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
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

import uk.dralarix.gospel.sermons.christian.podcasts.Playlist.RepeatMode;
import uk.dralarix.gospel.sermons.christian.podcasts.Playlist.ShuffleMode;

/**
 * Besides its lifecycle, the activity is the listener passed three times to the PlaylistAdapter
 * built in refreshList, so the adapter calls back into onItemClick and onCreateItemContextMenu
 * with list positions.
 */
public class Podcast24766 extends AndromoActivity implements View.OnClickListener, EpisodeListeners.ItemClickListener, EpisodeListeners.ContextMenuListener, PlaylistAdapter.AdapterClickListener, PlaylistAdapter.AdapterCacheListener {

	/**
	 * Static gate shared by every instance; shouldShowAds asks it with the key "none".
	 */
	private static AndromoActivity.AdGate appHelper = new AndromoActivity.AdGate();
	/**
	 * Static switch read by onCreateItemContextMenu; when false the download and download-and-play
	 * entries are not added, while cancel and stream entries still can be.
	 */
	private static boolean showDownloadItems = true;

	/**
	 * Passed to AppUtils.getAppName when share text comes out empty.
	 */
	int fallbackNameId = -1;
	/**
	 * Ids for the managed dialogs passed to showDialog and removeDialog. They live in a separate
	 * number space from the permission request codes below, so the repeated value 2 does not
	 * clash.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_TRACK_INFO = 3;

	/**
	 * These three values serve as context menu group ids, as runtime permission request codes and
	 * as the stored pendingRequestType; onRequestPermissionsResult maps each back to a
	 * RingtoneManager sound type.
	 */
	private static final int STORAGE_PERMISSION_FOR_RINGTONE = 1;
	private static final int STORAGE_PERMISSION_FOR_NOTIFICATION = 2;
	private static final int STORAGE_PERMISSION_FOR_ALARM = 3;
	/**
	 * Request code for the system write-settings screen, matched in onActivityResult.
	 */
	private static final int WRITE_SETTINGS_PERMISSION_REQUEST = 50;

	/**
	 * Request kind and list position waiting on a permission answer; -1 in either means nothing is
	 * pending, and onActivityResult resumes only when both differ from -1.
	 */
	private int pendingRequestType = -1;
	private int pendingTrackIndex = -1;

	/**
	 * Context menu group ids; each entry's item id holds the list position, which
	 * onContextItemSelected reads back with getItemId.
	 */
	private static final int CONTEXT_MENU_SHARE = 4;
	private static final int CONTEXT_MENU_DOWNLOAD_AND_PLAY = 11;
	private static final int CONTEXT_MENU_DOWNLOAD = 12;
	private static final int CONTEXT_MENU_CANCEL_DOWNLOAD = 13;
	private static final int CONTEXT_MENU_STREAM = 14;
	private static final int CONTEXT_MENU_PLAY = 15;
	private static final int CONTEXT_MENU_PAUSE = 16;
	private static final int CONTEXT_MENU_STOP = 17;
	private static final int CONTEXT_MENU_REWIND = 18;
	private static final int CONTEXT_MENU_DELETE = 19;
	private static final int CONTEXT_MENU_TRACK_INFO = 6;

	/**
	 * The playlist this screen shows; it is replaced by the service's own instance on connect when
	 * both describe the same playlist, and by the manager's instance on load or expansion
	 * broadcasts.
	 */
	private Playlist playlist;
	private PlayMode playerType = PlayMode.STREAM;
	private Toast toast = null;

	private int flagsMaskOne = -536870913;
	private int flagsMaskTwo = -536870913;

	/**
	 * onContextItemSelected acts on a ringtone, notification or alarm group only while the
	 * matching flag is true.
	 */
	private boolean canSetRingtone = false;
	private boolean canSetNotification = false;
	private boolean canSetAlarm = false;
	/**
	 * showShareItem controls the share entry in the item context menu and its handler;
	 * showShareAction decides whether the options menu keeps the share action as an always-visible
	 * icon.
	 */
	private boolean showShareItem = true;
	private boolean showShareAction = true;

	/**
	 * serviceStarting is set as soon as a bind is requested and serviceBound once the connection
	 * arrives; onStart binds only when both are false, so a second start before the callback does
	 * not bind twice. onStop clears both after unbinding.
	 */
	private boolean serviceBound = false;
	private boolean serviceStarting = false;
	private AudioService audioService;
	/**
	 * Connection to the playback service. On connect it reconciles the two playlists, starts a
	 * cache refresh and runs any pending autoplay; the order matters because playTrack needs
	 * audioService set and the playlist handed over first.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			// The binder is expected to be a ServiceBinder whose serviceRef holds the service; any
			// other binder type fails this cast.
			audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
			serviceBound = true;

			if(playlist != null && audioService != null) {
				Playlist audioPlaylist = audioService.getPlaylist();

				// A service with no playlist, or an empty one, takes this activity's playlist and
				// is marked active with player type 2, the value every intent in this class sends.
				if(audioPlaylist == null || audioPlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
					audioService.setActive(true);
				} else {
					// When the service already holds the same playlist, the activity adopts the
					// service's instance so its current index and playback state show in the list,
					// and the adapter is pointed at it too. A different playlist in the service is
					// left untouched.
					if (playlist.isSamePlaylist(audioPlaylist)) {
						playlist = audioPlaylist;
						audioService.playerType = 2;
						audioService.setActive(true);

						PlaylistAdapter playAdapter = (PlaylistAdapter)recyclerView.getAdapter();
						if(playAdapter != null) {
							playAdapter.setPlaylist(audioPlaylist);
						}
					}
				}

                // Status of cached items depends on which item the service is playing, so the
                // refresh runs again now that the service is known; the field keeps only the
                // latest task, which onStop cancels.
                cacheRefreshTask = new CacheRefreshTask();
				if(cacheRefreshTask != null) {
				    cacheRefreshTask.execute();
                }

				// A specific track from the launch intent takes precedence over autoPlayFirst, and
				// both requests are consumed here so a later reconnect does not replay them.
				// Example: an AutoPlayTrack extra of 3 plays index 3 and resets autoPlayTrack to
				// -1.
				if(autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayFirst = false;
				} else if(autoPlayFirst) {
                    playTrack(0);
					autoPlayFirst = false;
				}
			}
			// Rebuilding the options menu lets onPrepareOptionsMenu show the go-to-current-track
			// item now that the service's playlist can be compared.
			supportInvalidateOptionsMenu();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Only the flag is cleared; audioService keeps its last reference until onDestroy sets
			// it to null.
			serviceBound = false;
		}
	};

	private String statusText;

    private LocalBroadcastManager localBroadcastManager;
	private boolean cacheBound;
	private boolean cacheStarted;
	private AudioCacheService cacheService;
	private AudioCacheServiceReceiver cacheReceiver;
	private CacheSnapshot cacheSource;
	private CacheRefreshTask cacheRefreshTask;

	/**
	 * Connection to the download cache service; it picks the cache files to use, hands the service
	 * to the list adapter and refreshes item status.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
			cacheBound = true;

			// The shared cache file is selected first and this podcast's own cache file is merged
			// into it; onStart repeats the same pair when the service is still bound.
			cacheService.selectCache("audio_cache.dat");
			cacheService.loadAndMerge("Podcast24766_cache.dat");

			// The cache service may connect after the audio service, so the active mark is set
			// again here when the service is on this playlist.
			if(audioService != null) {
				if(playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
					audioService.setActive(true);
				}
			}

			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if(adapter != null) {
				adapter.setCache(cacheService);
			}

            // The refresh task skips all work while the cache service is null, so a run started on
            // audio connect may have done nothing; starting another here covers either connection
            // order.
            cacheRefreshTask = new CacheRefreshTask();
            if(cacheRefreshTask != null) {
                cacheRefreshTask.execute();
            }
		}

		@Override
		public void onServiceDisconnected(ComponentName componentName) {
			// Dropping cacheSource and the adapter's cache keeps the list from reading a service
			// that is gone.
			cacheBound = false;
			cacheSource = null;
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if(adapter != null) {
				adapter.setCache((CacheSnapshot)null);
			}
		}
	};

	private AudioServiceReceiver audioReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

	private SeekBar seekBar;
	private TextView timeCurrentView;
	private TextView trackTitleView;

	private int displayRotation = -1;

	private MenuItem refreshItem;
	private boolean startProgressWhenReady;
	private boolean needRefreshAction;

	private int pendingValue;
	private boolean retainingInstance;

	private boolean blinkVisible = false;
	private final Handler handler = new Handler();

	/**
	 * Each tick flips timeCurrentView between visible and invisible, so two ticks make one blink.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if(timeCurrentView != null) {
				timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Polls the audio service for its position and updates the seek bar and time label, reposting
	 * itself on the seek bar every 1000 ms while the service reports playing.
	 */
	private Runnable progressUpdater = new Runnable() {

		// The time label is looked up lazily because the field stays null until first needed.
		private void setCurrentTimeText(String val) {
			if(timeCurrentView == null) {
				timeCurrentView = (TextView)findViewById(R.id.time_current);
			}
			if(timeCurrentView != null) {
				timeCurrentView.setText(val);
			}
		}

		@Override
		public void run() {
			if(audioService != null) {
				if(seekBar != null) {
					int millis = audioService.getPosition();
					// A position of -1 is passed to the seek bar unchanged, but the label shows
					// "0:00" instead of a formatted negative time.
					if(millis != -1) {
						seekBar.setProgress(millis);
						setCurrentTimeText(TimeFormatter.format(millis));
					} else {
						seekBar.setProgress(millis);
						setCurrentTimeText("0:00");
					}
					// When playback stops no further post is made, so the updater ends by itself;
					// it also ends when seekBar or audioService is null.
					if(audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

    /**
     * Collapses the refresh action view if the menu exists and clears startProgressWhenReady, so a
     * menu built later does not start the progress again.
     */
    private void stopRefresh() {
        if(refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
    }
	private boolean playlistExpandable;

	/**
	 * The manager service reads the playlist from Podcast24766_PlaylistManager's static current
	 * playlist rather than from the intent, so it is set before the service is started; the file
	 * name says where to write it.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24766.PlaylistManager.action.SAVE", null, this, Podcast24766_PlaylistManager.class);
		intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME", "Podcast24766_playlist.json");
		Podcast24766_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Wraps buildPlayIntent for use by the cache service after a download. Callers pass a fresh
	 * code from RequestCodes.next(), because the platform treats PendingIntents that differ only
	 * in extras as the same one, and distinct codes keep each track's index.
	 */
	static PendingIntent buildPlayPendingIntent(Context context, Playlist playlist, int trackIndex, String titleName, int requestCode) {
		Intent playIntent = buildPlayIntent(context, playlist, trackIndex, titleName);
		return PendingIntent.getService(context, requestCode, playIntent, 0);
	}

	/**
	 * Builds the PLAY intent for the audio service with track index, player type 2, the playlist
	 * id when there is a playlist, the manager's action prefix and an optional title; a null or
	 * empty title is left out rather than sent empty.
	 */
	private static Intent buildPlayIntent(Context context, Playlist playlist, int trackIndex, String titleName) {
		Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PLAY", null, context, AudioService.class);
		intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", trackIndex);
		intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
		if(playlist != null) {
			intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYLIST_ID", playlist.id);
		}
		intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYLIST_MANAGER_PREFIX", Podcast24766_PlaylistManager.getActionPrefix());
		if(titleName != null && !titleName.isEmpty()) {
			intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TITLE", titleName);
		}
		// The embedded PendingIntent lets the audio service have the saved playlist file loaded by
		// the manager without this activity.
		Intent loadIntent = Podcast24766_PlaylistManager.createLoadIntent(context, "Podcast24766_playlist.json");
		intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(context, RequestCodes.next(), loadIntent, 0));
		return intent;
	}
	
	/**
	 * Builds share text from an item's title, album, artist, date and URI, wrapped in the
	 * listening_to string. With a title, any of album, artist and date are added in that order as
	 * a parenthesised, comma-separated list, the date formatted as a short abbreviated date, and
	 * the URI follows after a space. Example: title "Grace", album "Series", no artist or date
	 * gives "Grace (Series) " then the URI. Without a title only the URI is used, and a null item
	 * puts an empty string inside listening_to.
	 */
	private String buildNowPlayingText(AudioItem item) {
		String result = "";
		
		if(item != null) {
			String trackTitle = item.title;
			if(trackTitle != null && trackTitle.length() > 0) {
				String trackAlbum = item.album;
				String trackArtist = item.artist;
				String trackYear = item.date;
				boolean hasAlbum = trackAlbum != null && trackAlbum.length() > 0;
				boolean hasArtist = trackArtist != null && trackArtist.length() > 0;
				boolean hasYear = trackYear != null && trackYear.length() > 0;

				result = trackTitle;

				if (hasAlbum || hasArtist || hasYear) {
					result += " (";
					if(hasAlbum) {
						result += trackAlbum;
						if(hasArtist) {
							result += ", " + trackArtist;
						}
						if(hasYear) {
							Date date = DateParser.parse(trackYear);
							String year = DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
							result += ", " + year;
						}
					} else if(hasArtist) {
						result += trackArtist;
						if(hasYear) {
							Date date = DateParser.parse(trackYear);
							String year = DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
							result += ", " + year;
						}
					} else if(hasYear) {
						Date date = DateParser.parse(trackYear);
						String year = DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
						result += year;
					}
					result += ")";
				}
				if(result.length() > 0) {
					result += " ";
				}
				result += item.uri;
			} else {
				String trackUri = item.uri;
				if(trackUri != null && trackUri.length() > 0) {
					result = item.uri;
				}
			}
		}
		result = getString(R.string.listening_to, result);
		return result;
	}

	/**
	 * Asks the manager service to load the saved playlist file, passing a maximum age in
	 * milliseconds; callers pass 86,400,000 (24 hours) normally and 0 while a track-info dialog is
	 * being restored. The result arrives later as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
	 * broadcast.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24766.PlaylistManager.action.LOAD", null, this, Podcast24766_PlaylistManager.class);
		intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME", "Podcast24766_playlist.json");
		intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	/**
	 * Both OK and Cancel report to the same listener, which tells them apart by the which
	 * argument, BUTTON_POSITIVE against anything else; dismissing with back goes to onCancel
	 * instead.
	 */
	private void showConfirmDialog(String message, OnClickListener onClick, OnCancelListener onCancel) {
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClick).setNegativeButton(android.R.string.cancel, onClick).setOnCancelListener(onCancel).create().show();
	}

	/**
	 * Called by the live-stream download listener. The task and item references are cleared at
	 * once, and the dialog swap is posted to the handler created with the activity, so
	 * removeDialog and showDialog run on that thread whichever thread delivered the result.
	 */
	void showTrackInfo(final AudioItem playlistItem, final TrackInfo2 info) {
		trackInfoTask = null;
		trackInfoItem = null;
		if(handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(DIALOG_GETTING_TRACK_INFO);
					setTrackInfo(playlistItem, info);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					isNewBadHtml(playlistItem.uri);
				}
			});
		}
	}

	/**
	 * Fills the dialog fields for a live stream. With a non-empty song title the title reads the
	 * item title, two line separators, then the song, so "Radio" and "Song" give Radio, a blank
	 * line, Song; the status block lists online state, current and unique listeners, peak, maximum
	 * and bitrate, one per line. Artist, album and year are cleared in both branches.
	 */
	private void setTrackInfo(AudioItem item, TrackInfo2 info) {
		String shoutcast;
		// TrackInfo2.empty() is compared by reference, so an info object equal to it in content
		// but built elsewhere still shows the status block.
		if(info != null && info != TrackInfo2.empty()) {
			String newline = System.getProperty("line.separator");
			trackInfoTitle = info.getSongTitle().length() > 0 ? item.title + newline + newline + info.getSongTitle() : item.title;
			shoutcast = getString(info.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newline
					+ getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + newline
					+ getString(R.string.metadata_peak_listeners, info.peakListeners) + newline
					+ getString(R.string.metadata_max_listeners, info.maxListeners) + newline
					+ getString(R.string.metadata_bitrate, info.bitrate);
		} else {
			trackInfoTitle = item.title;
			shoutcast = "";
		}
		trackInfoShoutcast = shoutcast;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * True only when the cache service is bound, the name is non-empty and the resolved path
	 * exists on disk; the background refresh task calls it.
	 */
	private boolean cachedFileExists(String fileName) {
		AudioCacheService service = cacheService;
		return service != null && fileName != null && fileName.length() > 0 && new File(service.getFilePath(fileName)).exists();
	}

	// Hands a freshly loaded playlist to the audio service, keeping the service's current track where it can be found.
	private void syncServicePlaylist(Playlist newPlaylist) {
		// If the service has no playlist, the new one is handed over directly. If the service's
		// playlist matches the activity's current one, only the playback state is copied before
		// handing over. Otherwise the service's playlist must at least be the same playlist as the
		// new one or nothing changes; then the current index is checked against the service's
		// current item and, when they disagree, looked up by item and then by URI, and set only
		// when valid.
		if(audioService != null && newPlaylist != null) {
			Playlist audioPlaylist = audioService.getPlaylist();
			if(audioPlaylist != null) {
				Playlist.prepare();
				if(!audioPlaylist.matches(playlist)) {
					if(!audioPlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					// Example: the service is at index 4 but the reloaded list gained an episode
					// at the top, so index 4 now holds a different item; indexOf on the service
					// item finds it at 5 and 5 becomes current. A result of -1 leaves the new
					// playlist's index unchanged.
					int currentTrack = audioPlaylist.getCurrentIndex();
					if(currentTrack == -1 || !AudioItem.areSame(newPlaylist.getItem(currentTrack), audioService.getCurrentItem())) {
						AudioItem serviceItem = audioService.getCurrentItem();
						if(serviceItem != null) {
							currentTrack = newPlaylist.indexOf(serviceItem);
							if(currentTrack == -1) {
								currentTrack = newPlaylist.indexOfUri(serviceItem.uri);
							}
						} else {
							currentTrack = -1;
						}
					}
					if(newPlaylist.isValidIndex(currentTrack)) {
						newPlaylist.setCurrentIndex(currentTrack);
					}
				}
				// The new playlist inherits the service's playback state so the current row shows
				// as playing or paused.
				newPlaylist.playbackState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 2;
		}
	}

    /**
     * Ignores negative positions; otherwise opens the episode screen for that index, sharing the
     * playlist through the manager's static slot, and launches it through
     * AdLoader.showInterstitial. FLAG_ACTIVITY_CLEAR_TOP brings an existing episode screen forward
     * by clearing the activities above it.
     */
    @Override
    public final void onItemClick(final int postition) {
        if(postition < 0) {
            return;
        }

        Intent intent = new Intent(this, Podcast24766_Episode.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX", postition);
        Podcast24766_PlaylistManager.setCurrentPlaylist(playlist);
        AdLoader.showInterstitial(this, new IntentLauncher(this, intent));
    }
    /**
     * Stores any request id other than -1 in pendingValue; resultCode is not used.
     */
    @Override
    protected final void onPositionChanged(int requestId, int resultCode) {
        if(requestId != -1) {
            pendingValue = requestId;
        }
    }
	/**
	 * Builds the long-press menu for one row, adding entries by group id with the row position as
	 * item id; an invalid position gets no entries. Playback and cache entries need the cache
	 * service, so while it is unbound only the share entry can appear.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int pos) {
		if(playlist != null && playlist.isValidIndex(pos)) {
			AudioItem item = playlist.getItem(pos);
			if(item != null) {
				menu.setHeaderTitle(item.title);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if(cacheService != null) {
				boolean isSelectedItem = audioService == null ? false : playlist.isSamePlaylist(audioService.getPlaylist());
				// isRtmp marks remote, non-live items, the only ones that can be downloaded;
				// together with isCached it splits the menu into uncached downloadable items and
				// everything else (local, live or already cached).
				boolean isRtmp = item != null && item.isRemote() && !item.isLiveStream();
				boolean isCached = isRtmp && cacheService.isCached(item.uri);
				if(isRtmp && !isCached) {
					CacheItem.CacheStatus cacheStatus;
					if (showDownloadItems) {
						// Download entries appear only when the status is none of QUEUED,
						// DOWNLOADING, DOWNLOADED or PLAYING; download-and-play is also hidden
						// while STREAMING, so an item being streamed offers a plain download only.
						boolean canDownload = cacheService == null ? false : (cacheStatus = cacheService.getStatus(item.uri)) != CacheItem.CacheStatus.QUEUED && cacheStatus != CacheItem.CacheStatus.DOWNLOADING && cacheStatus != CacheItem.CacheStatus.DOWNLOADED && cacheStatus != CacheItem.CacheStatus.PLAYING;
						if (canDownload) {
							if (cacheService.getStatus(item.uri) != CacheItem.CacheStatus.STREAMING) {
								menu.add(CONTEXT_MENU_DOWNLOAD_AND_PLAY, pos, 0, R.string.audio_context_menu_download_and_play);
							}
							menu.add(CONTEXT_MENU_DOWNLOAD, pos, 0, R.string.audio_context_menu_download);
						}
					}

					// Cancel appears only during DOWNLOADING, and stream only when the status is
					// none of STREAMING, DOWNLOADING, DOWNLOADED or PLAYING.
					boolean canCancel = cacheService == null ? false : cacheService.getStatus(item.uri) == CacheItem.CacheStatus.DOWNLOADING;
					if(canCancel) {
						menu.add(CONTEXT_MENU_CANCEL_DOWNLOAD, pos, 0, R.string.audio_context_menu_cancel_download);
					}

					boolean canStream = cacheService == null ? false : (cacheStatus = cacheService.getStatus(item.uri)) != CacheItem.CacheStatus.STREAMING && cacheStatus != CacheItem.CacheStatus.DOWNLOADING && cacheStatus != CacheItem.CacheStatus.DOWNLOADED && cacheStatus != CacheItem.CacheStatus.PLAYING;
					if (canStream) {
						menu.add(CONTEXT_MENU_STREAM, pos, 0, R.string.audio_context_menu_stream);
					}

					// For the row the service is on, pause needs it to be playing, while stop and
					// rewind need playing or paused and rewind also a position above 0; other rows
					// offer rewind only when the cache holds a saved position above 0.
					boolean isCurrentItem = isSelectedItem && playlist.isCurrentIndex(pos);
					if(isCurrentItem && audioService.isPlaying()) {
						menu.add(CONTEXT_MENU_PAUSE, pos, 0, R.string.audio_context_menu_pause);
					}
					if(isCurrentItem && (audioService.isPlaying() || audioService.isPaused())) {
						menu.add(CONTEXT_MENU_STOP, pos, 0, R.string.audio_context_menu_stop);
						if(audioService != null && audioService.getPosition() > 0) {
							menu.add(CONTEXT_MENU_REWIND, pos, 0, R.string.audio_context_menu_rewind);
						}
					} else {
						int audioPos = cacheService.getProgress(item.uri);
						if(audioPos > 0) {
							menu.add(CONTEXT_MENU_REWIND, pos, 0, R.string.audio_context_menu_rewind);
						}
					}
				} else {
					// This branch reads the playlist's own playbackState rather than asking the
					// service: play shows unless the row is current and Playing, pause for Playing
					// or Preparing, stop for any state but Stopped.
					boolean isCurrentItem = isSelectedItem && playlist.isCurrentIndex(pos);
					AudioService.PlaybackState audioState = playlist.playbackState;

					if(!isCurrentItem || audioState != AudioService.PlaybackState.Playing) {
						menu.add(CONTEXT_MENU_PLAY, pos, 0, R.string.audio_context_menu_play);
					}

					if(isCurrentItem) {
						if(audioState == AudioService.PlaybackState.Playing || audioState == AudioService.PlaybackState.Preparing) {
							menu.add(CONTEXT_MENU_PAUSE, pos, 0, R.string.audio_context_menu_pause);
						}
						if(audioState != AudioService.PlaybackState.Stopped) {
							menu.add(CONTEXT_MENU_STOP, pos, 0, R.string.audio_context_menu_stop);
						}
						if(audioService != null && audioService.getPosition() > 0) {
							menu.add(CONTEXT_MENU_REWIND, pos, 0, R.string.audio_context_menu_rewind);
						}
					} else {
						int audioPos = cacheService.getProgress(item.uri);
						if(audioPos > 0) {
							menu.add(CONTEXT_MENU_REWIND, pos, 0, R.string.audio_context_menu_rewind);
						}
					}

					// Delete appears for any item the cache service holds, whatever its download
					// state.
					if(item != null && cacheService.isCached(item.uri)) {
						menu.add(CONTEXT_MENU_DELETE, pos, 0, R.string.audio_context_menu_delete);
					}
				}
			}

			// Share is independent of the cache service and appears for every valid row while
			// showShareItem is set.
			if (showShareItem) {
				menu.add(CONTEXT_MENU_SHARE, pos, 0, R.string.audio_context_menu_share);
			}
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
		return getString(R.string.Podcast24766_activity_title);
	}
	/**
	 * Ads show only when the static gate allows the key "none" for this context.
	 */
	@Override
	protected final boolean shouldShowAds() {
        return appHelper.isAllowed(this, "none");
	}
	@Override
	protected final void setContentLayout() {
		setContentView(R.layout.audio_main);
	}
	@Override
	public final void loadAds() {
		super.loadAds();

		AdLoader.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}
	/**
	 * When the write-settings screen returns with the permission granted, the pending request
	 * continues with the storage permission step if both pending values are set; without the grant
	 * the pending values are dropped. The result code is ignored because the grant is read back
	 * directly.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch(requestCode) {
			case WRITE_SETTINGS_PERMISSION_REQUEST:
				if(canWriteSettings()) {
					if(pendingRequestType != -1 && pendingTrackIndex != -1) {
						handleStoragePermission(pendingRequestType, pendingTrackIndex);
					}
				} else {
					pendingRequestType = -1;
					pendingTrackIndex = -1;
				}
				break;
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	/**
	 * Handles the player buttons. Play, pause and stop need the audio service; previous and next
	 * go through the service only when it holds this playlist, and otherwise just move this
	 * playlist's cursor and redraw the list.
	 */
	@Override
	public void onClick(View v) {
		if(v != null) {
			int viewId = v.getId();

			if(viewId == R.id.play) {
				if(audioService != null) {
					// Play hands this playlist to the service first, then sends PLAY with the
					// current index, or 0 when there is no playlist.
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
					startService(intent);

					Analytics.logEvent("Podcast", "Play", "Podcast24766");
				}
			} else if(viewId == R.id.pause) {
				if(audioService != null) {
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
			} else if(viewId == R.id.stop) {
				if(audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
			} else if(viewId == R.id.prev) {
				if(isPlayingThisPlaylist()) {
					Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(intent);
				} else {
					if(playlist != null) {
						// Only the local current index moves here; nothing plays until a play
						// request follows.
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if(adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if(viewId == R.id.next) {
				if(isPlayingThisPlaylist()) {
					Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(intent);
				} else {
					if(playlist != null) {
						playlist.next(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if(adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if(viewId == R.id.indicator_shuffle) {
			} else if(viewId == R.id.indicator_repeat) {
				// Each tap advances the repeat mode in a cycle from OFF to ONE_TRACK to ALL_TRACKS
				// and back to OFF, with a toast naming the new mode.
				RepeatMode repeatMode = repeatMode();
				switch(repeatMode) {
					case OFF:
						setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
				}
			}
		}
	}
	
	/**
	 * The entry's group id selects the action and its item id is the playlist position, as set in
	 * onCreateItemContextMenu. An item id of -1 and any unknown group go to the superclass; every
	 * handled group returns true even when its checks skip the action.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int pos = item.getItemId();
		
		if(pos != -1) {
			int groupId = item.getGroupId();
			
			switch (groupId) {
			// Ringtone, notification and alarm requests need the system write-settings permission
			// first; without it the settings screen opens and the request resumes in
			// onActivityResult, otherwise the storage permission step runs at once.
			case STORAGE_PERMISSION_FOR_RINGTONE:
				if(canSetRingtone) {
					if(canWriteSettings()) {
						handleStoragePermission(STORAGE_PERMISSION_FOR_RINGTONE, pos);
					} else {
						handleSettingsPermission(STORAGE_PERMISSION_FOR_RINGTONE, pos);
					}
				}
				break;
			case STORAGE_PERMISSION_FOR_NOTIFICATION:
				if(canSetNotification) {
					if(canWriteSettings()) {
						handleStoragePermission(STORAGE_PERMISSION_FOR_NOTIFICATION, pos);
					} else {
						handleSettingsPermission(STORAGE_PERMISSION_FOR_NOTIFICATION, pos);
					}
				}
				break;
			case STORAGE_PERMISSION_FOR_ALARM:
				if(canSetAlarm) {
					if(canWriteSettings()) {
						handleStoragePermission(STORAGE_PERMISSION_FOR_ALARM, pos);
					} else {
						handleSettingsPermission(STORAGE_PERMISSION_FOR_ALARM, pos);
					}
				}
				break;
			// Shares a plain-text description of the chosen item; when the item cannot be read a
			// toast is shown and no share activity starts.
			case CONTEXT_MENU_SHARE:
				if (showShareItem) {
					Intent intent = null;
					if(playlist != null) {
						AudioItem audioItem = playlist.getItem(pos);
						if(audioItem != null) {
							String trackInfo = buildNowPlayingText(audioItem);
							if(trackInfo.length() == 0) {
								trackInfo = getString(R.string.listening_to, AppUtils.getAppName(this, fallbackNameId));
							}
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, trackInfo);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (intent != null) {
						startActivity(intent);
					}
				}
				break;
			// Only remote, non-live items are downloaded. A play PendingIntent is prepared so
			// playback starts when the download finishes; with the cache service bound the request
			// goes straight to it, otherwise a DOWNLOAD intent carrying AUTOPLAY and the
			// PendingIntent starts the service.
			case CONTEXT_MENU_DOWNLOAD_AND_PLAY:
				boolean canDownload = false;
				if(playlist != null) {
					AudioItem playlistItem = playlist.getItem(pos);
					if(playlistItem != null) {
						boolean isRtmp = playlistItem.isRemote() && !playlistItem.type.isLiveStream();
						canDownload = isRtmp;
						if(canDownload) {
							int r = RequestCodes.next();
							PendingIntent pendingIntent = buildPlayPendingIntent(this, playlist, pos, playlistItem.title, r);
							if(pendingIntent != null) {
								if(cacheService != null) {
									cacheService.startDownloadWithAutoplay(playlistItem.uri, false, true, pendingIntent);
								} else {
									Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", playlistItem.uri);
									intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", true);
									intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY_INTENT", pendingIntent);
									startService(intent);
								}
								Analytics.logEvent("Podcast", "Play", "Podcast24766");
							} else {
								Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							}
						}
					}
				}
				break;
			// Same path as download-and-play without autoplay; the unbound route sends AUTOPLAY
			// false and no play intent.
			case CONTEXT_MENU_DOWNLOAD:
				if(playlist != null) {
					AudioItem playlistItem = playlist.getItem(pos);
					if(playlistItem != null) {
						boolean isRtmp = playlistItem.isRemote() && !playlistItem.type.isLiveStream();
						if(isRtmp) {
							if(cacheService != null) {
								cacheService.startDownload(playlistItem.uri, false);
							} else {
								Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", playlistItem.uri);
								intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", false);
								startService(intent);
							}
						}
					}
				}
				break;
			// Cancelling needs the bound cache service; while it is unbound the entry has no
			// effect.
			case CONTEXT_MENU_CANCEL_DOWNLOAD:
				boolean canCancel = false;
				if(playlist != null && cacheService != null) {
					AudioItem playlistItem = playlist.getItem(pos);
					if(playlistItem != null) {
						canCancel = true;
						if(canCancel) {
							cacheService.cancelDownload(playlistItem.uri);
						}
					}
				}
				break;
			// Stream and play both run playTrack on the row and log a play event.
			case CONTEXT_MENU_STREAM:
			case CONTEXT_MENU_PLAY:
				playTrack(pos);
				Analytics.logEvent("Podcast", "Play", "Podcast24766");
				break;
			// Pause and stop act only on the row the service is playing in this playlist, marking
			// the service active before sending the action.
			case CONTEXT_MENU_PAUSE:
				boolean canPause = false;
				if(audioService != null && playlist != null) {
					boolean isSelectedItem = playlist.isSamePlaylist(audioService.getPlaylist());
					if(isSelectedItem) {
						boolean isCurrentItem = playlist.isCurrentIndex(pos);
						if(isCurrentItem) {
							canPause = true;
							if(canPause) {
								audioService.playerType = 2;
								audioService.setActive(true);
								Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
								startService(intent);
							}
						}
					}
				}
				break;
			case CONTEXT_MENU_STOP:
				boolean canStop = false;
				if(audioService != null && playlist != null) {
					boolean isSelectedItem = playlist.isSamePlaylist(audioService.getPlaylist());
					if(isSelectedItem) {
						boolean isCurrentItem = playlist.isCurrentIndex(pos);
						if(isCurrentItem) {
							canStop = true;
							if(canStop) {
								audioService.playerType = 2;
								audioService.setActive(true);
								Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
								startService(intent);
							}
						}
					}
				}
				break;
			// For the service's current row, rewind seeks playback to 0 and clears the saved
			// position; for other rows only the saved position is set to 0, which needs the cache
			// service. The list redraws whenever something was reset.
			case CONTEXT_MENU_REWIND:
				boolean needsRewind = false;
				if(audioService != null && playlist != null) {
					boolean isSelectedItem = playlist.isSamePlaylist(audioService.getPlaylist());
					boolean isCurrentItem = isSelectedItem && playlist.isCurrentIndex(pos);
					if(isCurrentItem) {
						needsRewind = true;
						audioService.playerType = 2;
						audioService.setActive(true);
						audioService.seekTo(0);

						if(cacheService != null) {
							cacheService.setProgress(playlist.getUri(pos), 0);
						}
					} else {
						if(cacheService != null) {
							cacheService.setProgress(playlist.getUri(pos), 0);
							needsRewind = true;
						}
					}
					if(needsRewind) {
						RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
						if(adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			// Delete goes straight to the bound cache service or, when unbound, through a DELETE
			// intent; the DELETED broadcast then produces the toast.
			case CONTEXT_MENU_DELETE:
				boolean canDelete = false;
				if(playlist != null) {
					AudioItem playlistItem = playlist.getItem(pos);
					if(playlistItem != null) {
						canDelete = true;
						if(canDelete) {
							if(cacheService != null) {
								cacheService.deleteItem(playlistItem.uri);
							} else {
								Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", playlistItem.uri);
								startService(intent);
							}
						}
					}
				}
				break;
			// Stores the item and opens the progress dialog; onPrepareDialog for that dialog
			// starts the lookup from trackInfoItem, so the item must be set before showDialog.
			case CONTEXT_MENU_TRACK_INFO:
				boolean canShowInfo = false;
				if(playlist != null) {
					AudioItem playlistItem = playlist.getItem(pos);
					if(playlistItem != null) {
						canShowInfo = true;
						if(canShowInfo) {
							trackInfoItem = playlistItem;
							showDialog(DIALOG_GETTING_TRACK_INFO);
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

    /**
     * Sets up the list, restores dialog and refresh state, reads the autoplay extra and obtains
     * the playlist in one of three ways: a load request to the manager, a direct build from
     * resources, or waiting on a manager job already running.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setActivityTitle(R.string.Podcast24766_activity_title);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
        boolean needReTrackInfo = false;

        // Restored fields let a rotation keep the track-info dialog, its scroll offset, the status
        // line and the refresh state; a non-null GettingTrackInfo item means a lookup was running
        // when state was saved.
        if(savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			needReTrackInfo = trackInfoItem != null;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if(statusText != null) {
				setStatusText(statusText);
			}
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		
		Intent intent = getIntent();
		
		if(intent != null) {
			// AutoPlayTrack defaults to -1, meaning no track; a value of 0 or more is played once
			// the service and playlist are both ready. The fromNotification value is read but not
			// kept.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		
		autoPlayFirst = false;

		// When the manager is idle, an expandable playlist is loaded from its saved file and the
		// refresh action is enabled; the list fills in when PLAYLIST_LOADED arrives.
		if(!Podcast24766_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Podcast24766_track_types, R.array.Podcast24766_track_files);
			if(playlistExpandable) {
				needRefreshAction = true;
				// The usual maximum age is 24 × 60 × 60 × 1000 = 86,400,000 ms; 0 is passed while
				// a track-info dialog or lookup is being restored.
				boolean useMaxAge = !showingTrackInfo && !needReTrackInfo;
				loadPlaylist(useMaxAge ? (24 * 60 * 60 * 1000) : 0);
			} else {
				// A non-expandable playlist is built synchronously from the four resource arrays
				// with repeat off and the shuffle mode from playbackMode, so the list is filled
				// before onCreate returns.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.path = "Podcast24766/podcast_playlist_407387_214224_24766";
				Playlist.PlaylistExpander productId = expander.fromResources(this, R.array.Podcast24766_track_files, R.array.Podcast24766_track_titles, R.array.Podcast24766_track_descriptions, R.array.Podcast24766_track_types);
				productId.source = Playlist.PlaylistSource.MANUAL;
				productId.shuffleMode = playbackMode();
				productId.repeatMode = RepeatMode.OFF;
				productId.itemClassName = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24766_Episode";
				playlist = productId.build();
				refreshList();
			}
		} else {
			// While the manager is busy, the expandable flag is recomputed only on a fresh start,
			// since a recreated activity restored it from the bundle; an expansion in progress
			// shows the refresh progress again.
			if(savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Podcast24766_track_types, R.array.Podcast24766_track_files);
				needRefreshAction = playlistExpandable;
			}

			if (Podcast24766_PlaylistManager.isExpanding(this)) {
                startRefresh();
			}
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdLoader.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		// The rotation at creation is stored; a null display leaves the value at -1.
		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

		if(display != null) {
			displayRotation = display.getRotation();
		}
    }
	/**
	 * Creates the two managed dialogs; the platform keeps each until removeDialog, and
	 * onPrepareDialog fills it before every show.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch(id) {
			case DIALOG_TRACK_INFO:
				LayoutInflater inflater = LayoutInflater.from(this);
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int whichButton) {
								// Closing by OK or by cancel clears showingTrackInfo, so saved
								// state stops recording the dialog as open and its scroll offset.
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								showingTrackInfo = false;
							}
						})
						.create();
				break;
			case DIALOG_GETTING_TRACK_INFO:
				ProgressDialog progress = new ProgressDialog(this);
				dialog = progress;
				progress.setMessage(getString(R.string.getting_track_info));
				progress.setIndeterminate(true);
				// Cancelling the progress dialog cancels the running lookup and removes the dialog
				// so the next request rebuilds it; with no task running nothing is reset here.
				progress.setOnCancelListener(new OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						if(trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							trackInfoItem = null;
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
	 * Inflates the options menu; share is removed when showShareAction is false, and refresh is
	 * kept only when needRefreshAction, with its progress started now if startRefresh ran before
	 * the menu existed.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		
		inflater.inflate(R.menu.podcast_list_options_menu, menu);

		if (showShareAction) {
			MenuItem item = menu.findItem(R.id.share);
			if(item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			}
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				item.setIcon(R.drawable.ic_share_black_24dp);
			}
		} else {
			menu.removeItem(R.id.share);
		}

		if (needRefreshAction) {
			refreshItem = menu.findItem(R.id.refresh);
            if(startProgressWhenReady) {
                startRefresh();
            }
		} else {
            refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.createOptionsMenu(inflater, menu);
	}
	/**
	 * Cancels a running lookup so its callbacks do not open dialogs on a destroyed activity;
	 * audioService is dropped here rather than on disconnect.
	 */
	@Override
	public void onDestroy() {
		if(trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		trackInfoItem = null;
		audioService = null;
		super.onDestroy();
	}
	/**
	 * Items handled here return true and the rest go to the superclass. goto_current_track opens
	 * the episode screen for the service's current row of this playlist, or shows a toast when
	 * there is none.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
		case R.id.goto_current_track:
			boolean openedTrack = false;
			if(playlist != null && audioService != null) {
				boolean isSelectedItem = playlist.isSamePlaylist(audioService.getPlaylist());
				int currentTrack = playlist.getCurrentIndex();
				if(isSelectedItem && currentTrack != -1) {
					Intent intent = new Intent(this, Podcast24766_Episode.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					intent.putExtra("TRACK_INDEX", currentTrack);
					Podcast24766_PlaylistManager.setCurrentPlaylist(playlist);
					startActivity(intent);
					openedTrack = true;
				}
			}
			if(!openedTrack) {
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			}
			handled = true;
			break;
		case R.id.share:
			{
				String trackInfo = "";
				// While the service is active, share text comes from its now-playing text, skipped
				// when empty or equal to the no_track string, followed by the current item's URI;
				// otherwise it is built from this playlist's current item. An empty result falls
				// back to the app name.
				boolean useAudioServiceNowPlaying = audioService != null && audioService.isActive();
				if(useAudioServiceNowPlaying) {
					String trackName = audioService.getNowPlayingText();
					if(trackName != null && trackName.length() > 0 && !trackName.equals(getString(R.string.no_track))) {
						trackInfo = getString(R.string.listening_to, trackName);
					}
					AudioItem playlistItem = audioService.getCurrentItem();
					if(playlistItem != null) {
						if(trackInfo.length() > 0) {
							trackInfo += " ";
						}
						trackInfo += playlistItem.uri;
					}
				} else if(playlist != null && playlist.getCurrentIndex() != -1) {
					AudioItem currentTrackItem = playlist.getCurrentItem();
					trackInfo = buildNowPlayingText(currentTrackItem);
				}
				if(trackInfo.length() == 0) {
					trackInfo = getString(R.string.listening_to, AppUtils.getAppName(this, fallbackNameId));
				}
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, trackInfo);
				startActivity(intent);
				handled = true;
			}
			
			break;
		// The scroll position is saved before asking for a fresh expansion, so refreshList returns
		// to it when PLAYLIST_EXPANDED arrives.
		case R.id.refresh:
            saveScroll();
			expandPlaylist();
			Analytics.logEvent("Podcast", "Refresh", "Podcast24766");
			handled = true;
			break;
		case R.id.preferences:
            Intent intent = new Intent(this, PodcastPreferences.class);
            startActivity(intent);
			handled = true;
			break;
		case R.id.shuffle_mode_off:
			{
			}
			break;
		case R.id.shuffle_mode_on:
			{
			}
			break;
		// These options set the repeat mode without a toast because the message is null, and do
		// nothing without a playlist.
		case R.id.repeat_mode_off:
			if(playlist != null) {
				RepeatMode repeatMode = RepeatMode.OFF;
				setRepeatMode(repeatMode, null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_single:
			if(playlist != null) {
				RepeatMode repeatMode = RepeatMode.ONE_TRACK;
				setRepeatMode(repeatMode, null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_all:
			if(playlist != null) {
				RepeatMode repeatMode = RepeatMode.ALL_TRACKS;
				setRepeatMode(repeatMode, null);
				handled = true;
			}
			break;
		// Stop is reported as handled even when no service is bound.
		case R.id.stop:
			if(audioService != null) {
				Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(stopIntent);
			}
			handled = true;
			break;
		}
		return handled || super.onOptionsItemSelected(item);
	}
	/**
	 * Saves the scroll position and playback summary on every pause.
	 */
	@Override
	public void onPause() {
		super.onPause();
		saveScroll();
		retainingInstance = false;
	}

	/**
	 * State for the track-info dialog, copied into its views by onPrepareDialog and saved across
	 * rotation; trackInfoItem is the item whose info is being fetched and is null when no lookup
	 * is running.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	int trackInfoScrollY;
	AudioItem trackInfoItem;

	private View trackInfoView;
	boolean showingTrackInfo;

    /**
     * For the info dialog, each optional section (artist, album, year, stream status, description)
     * has a heading, divider and text, all shown when the text is non-empty and all set GONE
     * otherwise. For the progress dialog this starts the lookup that suits the item.
     */
    @Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		if(id == DIALOG_TRACK_INFO) {
			if(showingTrackInfo) {
				if(trackInfoView != null) {
					TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
					if(titleText != null) {
						// A null or empty title shows the track_has_no_title string.
						String titleCheck = trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title);
						titleText.setText(titleCheck);
					}

					View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
					View artistLine = trackInfoView.findViewById(R.id.artist_line);
					TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
					boolean showArtist = trackInfoArtist != null && trackInfoArtist.length() > 0;
					if(showArtist) {
						if(artistHeading != null) {
							artistHeading.setVisibility(View.VISIBLE);
						}
						if(artistLine != null) {
							artistLine.setVisibility(View.VISIBLE);
						}
						if(artistText != null) {
							artistText.setText(trackInfoArtist);
							artistText.setVisibility(View.VISIBLE);
						}
					} else {
						if(artistHeading != null) {
							artistHeading.setVisibility(View.GONE);
						}
						if(artistLine != null) {
							artistLine.setVisibility(View.GONE);
						}
						if(artistText != null) {
							artistText.setVisibility(View.GONE);
						}
					}

					View albumHeading = trackInfoView.findViewById(R.id.album_heading);
					View albumLine = trackInfoView.findViewById(R.id.album_line);
					TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
					boolean showAlbum = trackInfoAlbum != null && trackInfoAlbum.length() > 0;
					if(showAlbum) {
						if(albumHeading != null) {
							albumHeading.setVisibility(View.VISIBLE);
						}
						if(albumLine != null) {
							albumLine.setVisibility(View.VISIBLE);
						}
						if(albumText != null) {
							albumText.setText(trackInfoAlbum);
							albumText.setVisibility(View.VISIBLE);
						}
					} else {
						if(albumHeading != null) {
							albumHeading.setVisibility(View.GONE);
						}
						if(albumLine != null) {
							albumLine.setVisibility(View.GONE);
						}
						if(albumText != null) {
							albumText.setVisibility(View.GONE);
						}
					}

					View yearHeading = trackInfoView.findViewById(R.id.year_heading);
					View yearLine = trackInfoView.findViewById(R.id.year_line);
					TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
					boolean showYear = trackInfoYear != null && trackInfoYear.length() > 0;
					if(showYear) {
						if(yearHeading != null) {
							yearHeading.setVisibility(View.VISIBLE);
						}
						if(yearLine != null) {
							yearLine.setVisibility(View.VISIBLE);
						}
						if(yearText != null) {
							yearText.setText(trackInfoYear);
							yearText.setVisibility(View.VISIBLE);
						}
					} else {
						if(yearHeading != null) {
							yearHeading.setVisibility(View.GONE);
						}
						if(yearLine != null) {
							yearLine.setVisibility(View.GONE);
						}
						if(yearText != null) {
							yearText.setVisibility(View.GONE);
						}
					}

					View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
					TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
					boolean showShoutcast = trackInfoShoutcast != null && trackInfoShoutcast.length() > 0;
					if(showShoutcast) {
						if(shoutcastHeading != null) {
							shoutcastHeading.setVisibility(View.VISIBLE);
						}
						if(shoutcastLine != null) {
							shoutcastLine.setVisibility(View.VISIBLE);
						}
						if(shoutcastText != null) {
							shoutcastText.setText(trackInfoShoutcast);
							shoutcastText.setVisibility(View.VISIBLE);
						}
					} else {
						if(shoutcastHeading != null) {
							shoutcastHeading.setVisibility(View.GONE);
						}
						if(shoutcastLine != null) {
							shoutcastLine.setVisibility(View.GONE);
						}
						if(shoutcastText != null) {
							shoutcastText.setVisibility(View.GONE);
						}
					}

					View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
					View descriptionLine = trackInfoView.findViewById(R.id.description_line);
					TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
					boolean showDescription = trackInfoDescription != null && trackInfoDescription.length() > 0;
					if(showDescription) {
						if(descriptionHeading != null) {
							descriptionHeading.setVisibility(View.VISIBLE);
						}
						if(descriptionLine != null) {
							descriptionLine.setVisibility(View.VISIBLE);
						}
						if(descriptionText != null) {
							descriptionText.setText(trackInfoDescription);
							descriptionText.setVisibility(View.VISIBLE);

							// The scroll is posted so it runs after layout, when the restored
							// offset fits the new text.
							final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
							if(scrollView != null) {
								scrollView.post(new Runnable() {
									@Override
									public void run() {
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					} else {
						if(descriptionHeading != null) {
							descriptionHeading.setVisibility(View.GONE);
						}
						if(descriptionLine != null) {
							descriptionLine.setVisibility(View.GONE);
						}
						if(descriptionText != null) {
							descriptionText.setVisibility(View.GONE);
						}
					}
				}
			}
		} else if(id == DIALOG_GETTING_TRACK_INFO) {
			final AudioItem playlistItem = trackInfoItem;
			if(playlistItem != null) {
				// Live streams are queried with Downloader, unless this URI is the one recorded in
				// lastBadHtml after a failure, in which case the dialog opens at once with empty
				// stream info.
				if(playlistItem.type.isLiveStream()) {
					boolean needUpdate = isNewBadHtml(playlistItem.uri);
					if(needUpdate) {
						trackInfoItem = playlistItem;
						TrackInfoDownloadListener callback = new TrackInfoDownloadListener(this, playlistItem);
						Downloader task = new Downloader(callback);
						trackInfoTask = task;
						task.execute(playlistItem.uri);
					} else {
						showTrackInfo(playlistItem, TrackInfo2.empty());
					}
				} else {
					trackInfoItem = playlistItem;
					TrackInfoLoadedCallback callback = new TrackInfoLoadedCallback(this, playlistItem);
					// Assets are opened under the playlist folder: folder "audio" and URI
					// "ep1.mp3" open "audio/ep1.mp3", while a null or empty folder opens "ep1.mp3"
					// as is. Other items are fetched by URI with RemoteInfoTask.
					if(playlistItem.isAsset()) {
						AssetInfoTask task = new AssetInfoTask(callback);
						trackInfoTask = task;
						try {
							String trackUri = playlistItem.uri;
							String trackRoot = playlist != null ? playlist.folder : null;
							String trackPath = trackRoot != null && !"".equals(trackRoot) ? trackRoot + "/" + trackUri : trackUri;
							AssetFileDescriptor assetFileDescriptor = getAssets().openFd(trackPath);
							task.execute(assetFileDescriptor);
						} catch(IOException e) {
							e.printStackTrace();
							trackInfoTask = null;
							trackInfoItem = null;
							if(handler != null) {
								Runnable callbackOnException = new ShowTrackInfoRunnable(this, playlistItem);
								handler.post(callbackOnException);
							}
						}
					} else {
						RemoteInfoTask task = new RemoteInfoTask(callback);
						trackInfoTask = task;
						task.execute(playlistItem.uri);
					}
				}
			} else {
				// Without a pending item the progress dialog is removed and an error toast shown.
				if(handler != null) {
					Runnable callbackNoTrack = new TrackInfoErrorRunnable(this);
					handler.post(callbackNoTrack);
				}
			}
		}
	}

    /**
     * goto_current_track is visible only when the service holds this playlist and the playlist has
     * a current index.
     */
    @Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem currentItem = menu.findItem(R.id.goto_current_track);
		if(currentItem != null) {
			boolean showMenuItem = false;
			if(playlist != null) {
				boolean isSelectedItem = audioService == null ? false : playlist.isSamePlaylist(audioService.getPlaylist());
				int currentTrack = playlist.getCurrentIndex();
				showMenuItem = isSelectedItem && currentTrack != -1;
			}
			if(showMenuItem) {
				currentItem.setVisible(true);
			} else {
				currentItem.setVisible(false);
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}
	
	/**
	 * Finishes a storage permission request by applying the sound type matching the request code
	 * to the pending track; a denial or empty result does nothing.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch(requestCode) {
			case STORAGE_PERMISSION_FOR_RINGTONE:
				if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case STORAGE_PERMISSION_FOR_NOTIFICATION:
				if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case STORAGE_PERMISSION_FOR_ALARM:
				if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		// Pending values are cleared for every request code, including those passed to the
		// superclass.
		pendingRequestType = -1;
		pendingTrackIndex = -1;
	}


    /**
     * Returning to an expandable playlist checks the manager's last status: EXPANDED starts a new
     * expansion and SAVED reloads the file with the 24-hour limit; other states leave the list as
     * it is.
     */
    @Override
	protected void onRestart() {
		super.onRestart();

		if (playlistExpandable) {
			AdLoader.reset();
			PlaylistStatus status = Podcast24766_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				long maxPlaylistAge = 24 * 60 * 60 * 1000;
				loadPlaylist(maxPlaylistAge);
			}
		}
	}



    @Override
	protected void onRestoreInstanceState(Bundle state) {
		super.onRestoreInstanceState(state);
	}



    @Override
	public void onResume() {
		super.onResume();
	}
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// A running lookup is saved as its item; onCreate restores it and then loads the playlist
		// with a maximum age of 0.
		if(trackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", trackInfoItem);
		}

		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the live view only while the info dialog is showing;
		// otherwise no offset is written.
		if(showingTrackInfo) {
			if(trackInfoView != null) {
				View scrollViewNative = trackInfoView.findViewById(R.id.scrollview);
				if(scrollViewNative != null) {
					trackInfoScrollY = scrollViewNative.getScrollY();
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
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	/**
	 * Binds the services and registers the four receivers; each step is guarded so a start after
	 * an incomplete stop does not bind or register twice.
	 */
	@Override
	public void onStart() {
		super.onStart();

		playerType = PodcastPreferences.getPlayMode(this);

		if(!serviceBound && !serviceStarting) {
			serviceStarting = true;
			Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.START", null, this, AudioService.class);
			intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
			bindService(intent, audioConnection, BIND_AUTO_CREATE);
		}

		// The cache service is both started and bound, so it keeps running after onStop unbinds;
		// BIND_ADJUST_WITH_ACTIVITY ties its priority to this activity while bound. When already
		// bound, only the cache files are selected and merged again.
		if(!cacheBound && !cacheStarted) {
			cacheStarted = true;
			Intent cacheServiceIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
			startService(cacheServiceIntent);
			bindService(cacheServiceIntent, cacheConnection, BIND_AUTO_CREATE | BIND_ADJUST_WITH_ACTIVITY);
		} else if(cacheBound && cacheService != null) {
			cacheService.selectCache("audio_cache.dat");
            cacheService.loadAndMerge("Podcast24766_cache.dat");
        }

		// Receivers go through the local broadcast manager, so only broadcasts sent within this
		// app's process reach them; each filter lists the actions its onReceive tests.
		if(cacheReceiver == null) {
			IntentFilter cacheFilter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADED");
			cacheFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.STATUS_CHANGE");
			cacheFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ALREADY_IN_CACHE");
			cacheFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DELETED");
			cacheFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.LOADED");
			cacheFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.CANCELLED");
			cacheFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ERROR");
			cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
			cacheReceiver = new AudioCacheServiceReceiver();
			if(cacheReceiver != null) {
                localBroadcastManager.registerReceiver(cacheReceiver, cacheFilter);
			}
		}
		if(audioReceiver == null) {
			IntentFilter audioFilter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.STATE_CHANGED");
			audioFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.POSITION_CHANGED");
			audioFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.TRACK_CHANGED");
			audioFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.ERROR");
			audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if(audioReceiver != null) {
                localBroadcastManager.registerReceiver(audioReceiver, audioFilter);
			}
		}
		if(ringtoneReceiver == null) {
			IntentFilter setRingtoneFilter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.RINGTONE_SET");
			setRingtoneFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.ERROR");
			setRingtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if(ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, setRingtoneFilter);
			}
		}
        if(playlistReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24766.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24766.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24766.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24766.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24766.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, playlistFilter);
            }
        }
	}
	/**
	 * Reverses onStart after saving state. The playlist is saved only when it is expandable and
	 * the manager is not already saving or expanding, so a running job is not overtaken.
	 */
	@Override
	public void onStop() {
		super.onStop();

		if (playlistExpandable) {
			if (!Podcast24766_PlaylistManager.isSavingOrExpanding(this)) {
				savePlaylist();
			}
		}
		// The refresh task is cancelled before the cache service is dropped; its loop checks
		// isCancelled on each item.
		if(cacheRefreshTask != null) {
		    cacheRefreshTask.cancel(true);
		    cacheRefreshTask = null;
        }

		if(serviceBound) {
			unbindService(audioConnection);
			serviceBound = false;
			serviceStarting = false;
		}

		// The adapter is detached from the cache before the cache is unbound so the list no longer
		// reads it.
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		if(adapter != null) {
			adapter.setCache((CacheSnapshot)null);
		}

		// The cache save is requested with the current service reference before it is set to null
		// below.
		AudioCacheService.requestSaveCache(this, cacheService);
		if(cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
			cacheStarted = false;
			cacheService = null;
		}
		trackTitleView = null;
		if(cacheReceiver != null) {
            localBroadcastManager.unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}
		if(audioReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		if(ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
        if(playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

		// The seek bar is dropped and the refresh progress stopped, so the next start looks views
		// up again and restarts progress only on request.
		seekBar = null;
        stopRefresh();
	}

	@Override
	protected void onUserLeaveHint() {
	}
	/**
	 * Starts a fresh expansion in the manager service. A template playlist with path, manual
	 * source, the current shuffle mode and repeat off is placed in the manager's static slot, the
	 * four resource ids tell it where the tracks come from, and it saves the result itself before
	 * PLAYLIST_EXPANDED arrives.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24766.PlaylistManager.action.EXPAND", null, getApplicationContext(), Podcast24766_PlaylistManager.class);
		Playlist.PlaylistExpander productId = new Playlist.PlaylistExpander(this);
		productId.path = "Podcast24766/podcast_playlist_407387_214224_24766";
		productId.source = Playlist.PlaylistSource.MANUAL;
		productId.shuffleMode = playbackMode();
		productId.repeatMode = RepeatMode.OFF;
		productId.itemClassName = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24766_Episode";
		Podcast24766_PlaylistManager.setCurrentPlaylist(productId.build());
		intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast24766_track_files);
		intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast24766_track_titles);
		intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast24766_track_descriptions);
		intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast24766_track_types);
		intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME", "Podcast24766_playlist.json");
		intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
        startRefresh();
	}

	/**
	 * Records the pending request, then either asks for storage permission, after an explanation
	 * dialog when the platform asks for one, or with the permission already held applies the sound
	 * at once and clears the pending values. The request type is sent as the request code, which
	 * onRequestPermissionsResult maps back.
	 */
	private void handleStoragePermission(final int requestType, int trackIndex) {
		pendingRequestType = requestType;
		pendingTrackIndex = trackIndex;
		if(ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if(ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				String message = getString(R.string.file_save_permission_request);
				OnClickListener listener = new OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch(which) {
							case DialogInterface.BUTTON_POSITIVE:
								// The code is read from pendingRequestType at click time, which
								// equals requestType unless another request replaced it meanwhile.
								ActivityCompat.requestPermissions(Podcast24766.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestType);
								break;
							default:
								pendingRequestType = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				};
				OnCancelListener cancelListener = new OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRequestType = -1;
						pendingTrackIndex = -1;
					}
				};
				showConfirmDialog(message, listener, cancelListener);
			} else {
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestType);
			}
		} else {
			switch(requestType) {
				case STORAGE_PERMISSION_FOR_RINGTONE:
					setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case STORAGE_PERMISSION_FOR_NOTIFICATION:
					setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case STORAGE_PERMISSION_FOR_ALARM:
					setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
			}
			pendingRequestType = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * Before API 23 (M) writing system settings needs no runtime grant, so the answer is true.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}
		return true;
	}

	/**
	 * Explains the need, then opens the system write-settings screen for this package with request
	 * code 50; declining or cancelling clears the pending request.
	 */
	private void handleSettingsPermission(final int requestType, int trackIndex) {
		pendingRequestType = requestType;
		pendingTrackIndex = trackIndex;

		String message = getString(R.string.write_settings_permission_request);
		OnClickListener listener = new OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch(which) {
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						String pkgName = "uk.dralarix.gospel.sermons.christian.podcasts";
						intent.setData(Uri.parse("package:" + pkgName));
						startActivityForResult(intent, WRITE_SETTINGS_PERMISSION_REQUEST);
						break;
					default:
						pendingRequestType = -1;
						pendingTrackIndex = -1;
						break;
				}
			}
		};
		OnCancelListener cancelListener = new OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingRequestType = -1;
				pendingTrackIndex = -1;
			}
		};
		showConfirmDialog(message, listener, cancelListener);
	}

	/**
	 * Checks in order: external storage mounted, playlist present, a valid item, not a live
	 * stream, and for ringtones a phone radio; each failure shows its own toast. Otherwise
	 * SetRingtoneService receives the item, the playlist folder and the RingtoneManager type.
	 */
	private void setAsSound(int trackIndex, int type) {
		boolean storageMounted = isStorageMounted();

		if(storageMounted) {
			if(playlist != null) {
				AudioItem audioItem = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
				if(audioItem != null) {
					if(audioItem.type.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, soundTypeName(type)), Toast.LENGTH_LONG).show();
					} else {
						boolean hasTelephoneService = hasTelephony();
						// Notification and alarm sounds are allowed on any device; only the
						// ringtone type needs telephony.
						if(hasTelephoneService || type != RingtoneManager.TYPE_RINGTONE) {
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.AUDIO_ITEM", audioItem);
							intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.RINGTONE_TYPE", type);
							startService(intent);
						} else {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						}
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, soundTypeName(type)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Makes the index current, then, if the adapter has an item there and the service is bound,
	 * hands over the playlist and sends PLAY. Without the service only the index changes.
	 */
	private void playTrack(int trackIndex) {
		if(playlist != null) {
			playlist.setCurrentIndex(trackIndex);
		}
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem playlistItem = adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null;
		if(playlistItem != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 2;
			audioService.setActive(true);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", trackIndex);
			// A saved position of 0 or more from the cache is sent as SEEK_TO, so an episode
			// resumes where it stopped; negative values are not sent.
			if(cacheService != null) {
				int seekTo = cacheService.getProgress(playlistItem.uri);
				if(seekTo >= 0) {
					intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_TO", seekTo);
				}
			}
			startService(intent);
			// trackTitleView is dropped so setStatusText looks the view up again.
			trackTitleView = null;
			// When the service is not bound the play intent is also used to bind; startService has
			// already delivered the play request.
			if(!serviceBound) {
				serviceStarting = true;
				bindService(intent, audioConnection, BIND_AUTO_CREATE);
			}
		}
	}

	/**
	 * An absent TelephonyManager counts as telephony present; only PHONE_TYPE_NONE returns false,
	 * which blocks ringtones in setAsSound.
	 */
	private boolean hasTelephony() {
		TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		if(tm == null) {
			return true;
		}
		if(tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
			return false;
		}
		return true;
	}

	/**
	 * Maps a RingtoneManager type to its display string for toasts; any other type throws
	 * IllegalArgumentException, and the callers here pass only the three types.
	 */
	private String soundTypeName(int type) {
		switch (type) {
		case RingtoneManager.TYPE_RINGTONE:
			return getString(R.string.ringtone);
		case RingtoneManager.TYPE_NOTIFICATION:
			return getString(R.string.notification_sound);
		case RingtoneManager.TYPE_ALARM:
			return getString(R.string.alarm_sound);
		default:
			throw new IllegalArgumentException("Invalid type: " + type);
		}
	}

	private static boolean isStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	TrackInfoTask trackInfoTask;
	volatile String lastBadHtml;

    private boolean autoPlayFirst;

	/**
	 * True when the URI is non-null and differs from the last one recorded as failing; while
	 * lastBadHtml is null any non-null URI counts as new.
	 */
	private boolean isNewBadHtml(String html) {
		return html != null && !html.equals(lastBadHtml);
	}
	
	/**
	 * True only when both exist and the service holds the same playlist as this screen; the
	 * broadcast receiver and the previous and next buttons use it.
	 */
	private boolean isPlayingThisPlaylist() {
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}
	
	/**
	 * Returns OFF when there is no playlist.
	 */
	private RepeatMode repeatMode() {
		RepeatMode repeatMode = RepeatMode.OFF;
		if(playlist != null) {
			repeatMode = playlist.repeatMode;
		}
		return repeatMode;
	}
	
	/**
	 * The fallbacks apply only when the starting value is null; starting from SEQUENTIAL, the
	 * method returns SEQUENTIAL.
	 */
	private ShuffleMode playbackMode() {
		ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
		if(shuffleMode == null) {
			if(playlist != null) {
				shuffleMode = playlist.shuffleMode;
			} else if(audioService != null) {
                shuffleMode = audioService.getShuffleMode();
			} else {
				shuffleMode = ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	private int autoPlayTrack = -1;
	/**
	 * Creates the adapter on first call, with the cache service if bound, or updates the playlist
	 * and cache on the existing one; then scrolls back to the saved row and runs any pending
	 * autoplay.
	 */
	private void refreshList() {
        if(recyclerView == null) {
            return;
        }
		if(recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, cacheService, R.layout.podcast_list_row_podcast24766));
		} else {
			PlaylistAdapter playAdapter = (PlaylistAdapter)recyclerView.getAdapter();
			if(playAdapter != null) {
				playAdapter.setPlaylist(playlist);
				if(cacheService != null) {
					playAdapter.setCache(cacheService);
				}
			}
		}
		restoreScroll();
		// Pending autoplay needs both playlist and service, otherwise it waits for
		// onServiceConnected. A track plays only when the service is stopped or paused on another
		// playlist, so current playback and a paused track of this playlist are left alone.
		// autoPlayTrack is consumed either way, and autoPlayFirst is cleared after the check.
		if(playlist != null && audioService != null) {
			if(autoPlayTrack >= 0) {
				boolean isSelectedItem = playlist.isSamePlaylist(audioService.getPlaylist());
				if(audioService.isStopped() || (audioService.isPaused() && !isSelectedItem)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
            } else {
                if(!autoPlayFirst) {
                    return;
                }

                boolean isSelectedItem = playlist.isSamePlaylist(audioService.getPlaylist());
                if(audioService.isStopped() || (audioService.isPaused() && !isSelectedItem)) {
                    playTrack(0);
                }
            }

            autoPlayFirst = false;
		}
	}

    /**
     * If the refresh menu item does not exist yet, startProgressWhenReady is set so
     * onCreateOptionsMenu starts the progress later; if it exists its action view expands now and
     * the flag is cleared.
     */
    private void startRefresh() {
        boolean pending = refreshItem == null;
        if(refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
        }
        startProgressWhenReady = pending;
    }

	/**
	 * Keeps the text for onSaveInstanceState and shows it in the track title view, looked up
	 * lazily.
	 */
	private void setStatusText(String status) {
		statusText = status;
		if(trackTitleView == null) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if(trackTitleView != null) {
			trackTitleView.setText(status);
		}
	}

	/**
	 * Stores the first fully visible row, or 0 when no row is fully visible, plus, with a
	 * playlist, its playback state name and current index in this activity's private preferences;
	 * commit writes synchronously.
	 */
	private void saveScroll() {
		if(layoutManager != null) {
			int firstVisibleItemIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if(firstVisibleItemIndex == RecyclerView.NO_POSITION) {
				firstVisibleItemIndex = 0;
			}

			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if(prefs != null) {
				Editor editor = prefs.edit();
				if(editor != null) {
					editor.putInt("listIndex", firstVisibleItemIndex);
					if(playlist != null) {
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * Scrolls to the stored row, 0 by default; refreshList calls it after every adapter update.
	 */
	private void restoreScroll() {
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if(prefs != null) {
			int firstVisibleItemIndex = prefs.getInt("listIndex", 0);
			if(layoutManager != null) {
				layoutManager.scrollToPosition(firstVisibleItemIndex);
			}
		}
	}

	/**
	 * Applies the mode to the service and the playlist, stores its name under REPEAT_MODE in a
	 * shared preferences file, then shows the message when there is one.
	 */
	private void setRepeatMode(RepeatMode mode, String message) {
		if(audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if(playlist != null) {
			playlist.repeatMode = mode;
		}
		SharedPreferences prefs = getSharedPreferences("uk.dralarix.gospel.sermons.christian.podcasts.SoundBoardActivity", Context.MODE_PRIVATE);
		if(prefs != null) {
			Editor editor = prefs.edit();
			if(editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if(message != null && message.length() > 0) {
			if(message != null && message.length() > 0) {
				// One Toast is reused so quick taps replace the text instead of queueing several
				// toasts.
				if(toast == null) {
					toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
				}
				if(toast != null) {
					toast.setText(message);
					toast.show();
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

    /**
     * Applies manager results: loads and expansions replace the playlist, a failed load starts an
     * expansion, and an expansion error ends the refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        public PlaylistManagerReceiver() {}

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24766.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // wasPlaying is computed against the old playlist before it is replaced: false
                // without a service, true when the service has no playlist, else whether it holds
                // the same playlist. A true result hands the new playlist to the service even when
                // syncServicePlaylist did not.
                boolean wasPlaying = audioService == null ? false : audioService.getPlaylist() == null ? true : audioService.getPlaylist().isSamePlaylist(playlist);
                RepeatMode repeatMode = repeatMode();
                ShuffleMode shuffleMode = playbackMode();
                Playlist newPlaylist = Podcast24766_PlaylistManager.getCurrentPlaylist();
                if(newPlaylist != null) {
                    playlist = newPlaylist;
                    // The new playlist keeps the repeat and shuffle modes in effect before the
                    // load.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);
                    refreshList();
                    // After a load the playlist is saved again right away.
                    savePlaylist();
                    if(wasPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
            } else if("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24766.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A load that yields nothing triggers a full expansion from resources.
                expandPlaylist();
            } else if("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24766.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Handled like a load but without a save, since the expansion request asked the
                // manager to save, and the refresh progress ends here.
                boolean wasPlaying = audioService == null ? false : audioService.getPlaylist() == null ? true : audioService.getPlaylist().isSamePlaylist(playlist);
                RepeatMode repeatMode = repeatMode();
                ShuffleMode shuffleMode = playbackMode();
                Playlist newPlaylist = Podcast24766_PlaylistManager.getCurrentPlaylist();
                if(newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);
                    refreshList();
                    if(wasPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
                stopRefresh();
            } else if("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24766.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24766.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra must name a PlaylistStatus constant or valueOf throws
                // IllegalArgumentException; only ERROR_EXPANDING has an effect.
                String statusStr = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.STATUS");
                if(statusStr != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
                    switch(status) {
                        case ERROR_EXPANDING:
                            stopRefresh();
                            break;
                    }
                }
            }
        }
    }

	/**
	 * Keeps the list in step with cache events: status changes redraw it, deletions of this
	 * playlist's items show a toast, a reloaded cache file reruns the refresh task, and errors
	 * show the service's message.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			
			if("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if(adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADED".equals(action) || "uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				String downloadFromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
				if(downloadFromUri != null && downloadFromUri.length() > 0) {
					if(playlist != null) {
						playlist.indexOfUri(downloadFromUri);
					}
				}
			} else if("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DELETED".equals(action)) {
				String downloadFromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
				if(downloadFromUri != null && downloadFromUri.length() > 0) {
					if(playlist != null && (playlist.indexOfUri(downloadFromUri) != -1)) {
						Toast.makeText(Podcast24766.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
					}
				}
			} else if("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.LOADED".equals(action)) {
				String cacheFileName = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FILENAME");
				if(cacheFileName != null) {
					// Only the two cache files this screen uses trigger a refresh; loads of other
					// cache files are ignored.
					if(cacheFileName.equals("audio_cache.dat") || cacheFileName.equals("Podcast24766_cache.dat")) {
					    cacheRefreshTask = new CacheRefreshTask();
					    if(cacheRefreshTask != null) {
					        cacheRefreshTask.execute();
                        }

						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if(adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
			} else if("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.ERROR_MESSAGE");
				if(errorMessage != null && errorMessage.length() > 0) {
					Toast.makeText(Podcast24766.this, errorMessage, Toast.LENGTH_LONG).show();
				}
			}
		}
	}

	/**
	 * Ignores every broadcast while the service is on another playlist or unbound. State changes
	 * redraw the list, position changes move the seek bar and time label, and errors go to the
	 * status line.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			
			boolean isSelectedItem = isPlayingThisPlaylist();
			if(isSelectedItem) {
				if("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.STATE_CHANGED".equals(action)) {
					intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.STATE");
					intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 0);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if(adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else if("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.POSITION_CHANGED".equals(action)) {
					if(seekBar != null) {
						int seekPosition = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_POSITION", 0);
						seekBar.setProgress(seekPosition);
						String seekPos = TimeFormatter.format(seekPosition);
						if(timeCurrentView == null) {
							timeCurrentView = (TextView)findViewById(R.id.time_current);
						}
						if(timeCurrentView != null) {
							timeCurrentView.setText(seekPos);
						}
					}
				} else if("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					
				} else if("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.TRACK_CHANGED".equals(action)) {
					
				} else if("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.ERROR".equals(action)) {
					String errorMessage = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.ERROR_MESSAGE");
					if(errorMessage != null) {
						setStatusText(errorMessage);
					}
				}
			}
		}
	}

	/**
	 * Background pass that reconciles each playlist item's cache record with storage and playback,
	 * returning whether anything changed so onPostExecute can redraw. It reads the activity's
	 * fields from the worker thread and copies cacheService to a local so the reference stays the
	 * same for the whole pass.
	 */
	final class CacheRefreshTask extends AsyncTask<Object, Object, Object> {

	    public CacheRefreshTask() {

        }

        @Override
        protected final Object doInBackground(Object[] params) {

		    boolean changes = false;
            boolean hasPlaylist = playlist != null;
            final AudioCacheService cacheService = Podcast24766.this.cacheService;
            boolean hasCacheService = cacheService != null;

            if(hasPlaylist && hasCacheService) {
                boolean storageAvailable = StorageUtils.isExternalStorageAvailable();
                boolean downloadAllowed = StorageUtils.isDownloadAllowed();
                if(audioService != null) {
                    boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    // When the service is on another playlist currentItem is AudioItem.empty(),
                    // and isSelectedItem is only acted on together with isCurrentPlaylist.
                    AudioItem currentItem = isCurrentPlaylist ? audioService.getCurrentItem() : AudioItem.empty();
                    int count = playlist.size();
                    for(int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem selectedItem = playlist.getItem(i);
                        if(selectedItem != null) {
                            String trackUri = selectedItem.uri;
                            boolean isSelectedItem = selectedItem.isSameAs(currentItem);
                            if(cacheService.isCached(trackUri)) {
                                CacheItem cacheItem = cacheService.getItem(trackUri);
                                // Availability follows the file: an available record whose file is
                                // gone, or whose storage is unavailable, becomes unavailable; an
                                // unavailable DOWNLOADED record is reset to NONE if the file is
                                // gone, or marked available again when it is present.
                                if(cacheItem.available) {
                                    boolean fileExists = storageAvailable && cachedFileExists(cacheItem.fileName);
                                    if(!storageAvailable || !fileExists) {
                                        cacheService.setAvailable(trackUri, false);
                                        changes = true;
                                    }
                                } else if(cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                    boolean fileExists = storageAvailable && cachedFileExists(cacheItem.fileName);
                                    if(!storageAvailable || !fileExists) {
                                        cacheService.setStatus(trackUri, CacheItem.CacheStatus.NONE);
                                    } else {
                                        cacheService.setAvailable(trackUri, true);
                                    }
                                    changes = true;
                                }
                                // Queued downloads of remote, non-live items restart when
                                // downloads are allowed; a record marked PLAYING or STREAMING that
                                // is not the service's current item becomes STOPPED. The status
                                // tested here was read before the updates above.
                                CacheItem.CacheStatus cacheStatus = cacheItem.status;
                                if(downloadAllowed && cacheStatus == CacheItem.CacheStatus.QUEUED) {
                                    if(selectedItem.isRemote() && !selectedItem.type.isLiveStream()) {
                                        cacheService.startDownload(selectedItem.uri, false);
                                    }
                                } else if(cacheStatus == CacheItem.CacheStatus.PLAYING || cacheStatus == CacheItem.CacheStatus.STREAMING) {
                                    if(!isCurrentPlaylist || !isSelectedItem) {
                                        cacheService.setStatus(trackUri, CacheItem.CacheStatus.STOPPED);
                                        changes = true;
                                    }
                                }
                            }
                            // The service's current item is then marked STREAMING, PLAYING or
                            // PAUSED from the service's live state; a stopped current item keeps
                            // its record.
                            if(isCurrentPlaylist && isSelectedItem) {
                                if(audioService.isPlaying()) {
                                    if(audioService.isStreaming()) {
                                        cacheService.setStatus(trackUri, CacheItem.CacheStatus.STREAMING);
                                        changes = true;
                                    } else {
                                        cacheService.setStatus(trackUri, CacheItem.CacheStatus.PLAYING);
                                        changes = true;
                                    }
                                } else if(audioService.isPaused()) {
                                    cacheService.setStatus(trackUri, CacheItem.CacheStatus.PAUSED);
                                    changes = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the audio service only the availability checks run and playback
                    // statuses stay as they are.
                    int count = playlist.size();
                    for(int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem selectedItem = playlist.getItem(i);
                        if(selectedItem != null) {
                            String trackUri = selectedItem.uri;
                            if(cacheService.isCached(trackUri)) {
                                CacheItem cacheItem = cacheService.getItem(trackUri);
                                if(cacheItem.available) {
                                    boolean fileExists = storageAvailable && cachedFileExists(cacheItem.fileName);
                                    if(!storageAvailable || !fileExists) {
                                        cacheService.setAvailable(trackUri, false);
                                        changes = true;
                                    }
                                } else if(cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                    boolean fileExists = storageAvailable && cachedFileExists(cacheItem.fileName);
                                    if(!storageAvailable || !fileExists) {
                                        cacheService.setStatus(trackUri, CacheItem.CacheStatus.NONE);
                                    } else {
                                        cacheService.setAvailable(trackUri, true);
                                    }
                                    changes = true;
                                }
                            }
                        }
                    }
                }
            }
		    return changes;
		}

        @Override
        protected final void onCancelled() {

        }

        /**
         * A cancelled task does not redraw; otherwise the list redraws only when the pass reported
         * a change.
         */
        @Override
        protected final void onPostExecute(Object result) {
		    Boolean changes = (Boolean)result;
		    if(!isCancelled()) {
		        if(changes) {
                    if(recyclerView != null) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
		}
    }

    /**
     * Fallback used when an asset's info cannot be read: removes the progress dialog and opens the
     * info dialog with the item's own fields.
     */
    static final class ShowTrackInfoRunnable implements Runnable {
        final Podcast24766 podcast;
        final AudioItem item;

        ShowTrackInfoRunnable(Podcast24766 podcast, AudioItem item) {
            this.podcast = podcast;
            this.item = item;
        }

        @Override
        public final void run() {
            this.podcast.removeDialog(DIALOG_GETTING_TRACK_INFO);

            // Only the item's title and description are shown.
            this.podcast.trackInfoScrollY = 0;
            this.podcast.trackInfoTitle = this.item.title;
            this.podcast.trackInfoArtist = "";
            this.podcast.trackInfoAlbum = "";
            this.podcast.trackInfoYear = "";
            this.podcast.trackInfoShoutcast = "";
            this.podcast.trackInfoDescription = this.item.description;

            this.podcast.showingTrackInfo = true;
            this.podcast.showDialog(DIALOG_TRACK_INFO);

        }

    }

    /**
     * Receives live-stream lookups from Downloader; a result goes through showTrackInfo, which
     * swaps dialogs on the handler's thread.
     */
    static final class TrackInfoDownloadListener implements Downloader.DownloadListener2 {
        final Podcast24766 podcast;
        final AudioItem item;

        TrackInfoDownloadListener(Podcast24766 podcast, AudioItem item) {
            this.podcast = podcast;
            this.item = item;
        }

        @Override
        public final void onTrackInfo(TrackInfo2 title) {
            this.podcast.showTrackInfo(this.item, title);
        }

        @Override
        public final void onError(String html, int httpStatus) {
            // Status codes -3 and -1 record the string so the next request for that URI skips the
            // download; other errors record nothing.
            if (httpStatus == -3 || httpStatus == -1) {
                this.podcast.lastBadHtml = html;
            }
        }

    }

    /**
     * Used when the progress dialog is prepared with no item: removes it and shows the
     * unable_to_get_track_info toast.
     */
    static final class TrackInfoErrorRunnable implements Runnable {
        final Podcast24766 podcast;

        TrackInfoErrorRunnable(Podcast24766 podcast) {
            this.podcast = podcast;
        }

        @Override
        public final void run() {
            this.podcast.removeDialog(DIALOG_GETTING_TRACK_INFO);

            Toast.makeText(this.podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();

        }

    }

    /**
     * Receives asset and remote lookups; unlike the live-stream path it calls removeDialog and
     * showDialog directly rather than posting to the handler.
     */
    static final class TrackInfoLoadedCallback implements TrackInfoTask.Listener {
        final Podcast24766 podcast;
        final AudioItem item;

        TrackInfoLoadedCallback(Podcast24766 podcast, AudioItem item) {
            this.podcast = podcast;
            this.item = item;
        }

        @Override
        public final void onTrackInfo(TrackInfo2 trackInfo) {
            // The progress dialog goes before the fields are filled and the info dialog is shown.
            this.podcast.removeDialog(DIALOG_GETTING_TRACK_INFO);

            this.podcast.trackInfoScrollY = 0;
            this.podcast.trackInfoTitle = this.item.title;
            // A null result still opens the dialog, with artist, album and year cleared.
            if (trackInfo != null) {
                this.podcast.trackInfoArtist = trackInfo.artist;
                this.podcast.trackInfoAlbum = trackInfo.album;
                this.podcast.trackInfoYear = trackInfo.year;
            }
            else {
                this.podcast.trackInfoArtist = "";
                this.podcast.trackInfoAlbum = "";
                this.podcast.trackInfoYear = "";
            }
            this.podcast.trackInfoShoutcast = "";
            this.podcast.trackInfoDescription = this.item.description;

            this.podcast.showingTrackInfo = true;
            this.podcast.showDialog(DIALOG_TRACK_INFO);

        }

    }
}
