/*
 * Drives a podcast episode list screen: it shows a playlist in a RecyclerView, binds to
 * AudioService for playback and to AudioCacheService for downloads, and talks to
 * Podcast24931_PlaylistManager through started services and local broadcasts to load, expand and
 * save the playlist. When the audio service already holds the same list, the activity adopts the
 * service's playlist instance instead of its own. onStart binds the two services and registers
 * four local broadcast receivers, and onStop undoes those steps; the connection callbacks then
 * adopt or hand over the playlist, start a CacheSyncTask and honour a pending auto-play request.
 * Context menu groups and options menu ids map to play, pause, stop, rewind, download, delete,
 * share and set-as-sound actions, the last of which goes through write-settings and storage
 * permission requests before starting SetRingtoneService.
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

public class Podcast24931 extends AndromoActivity implements View.OnClickListener, EpisodeListeners.ItemClickListener, EpisodeListeners.ContextMenuListener,
        PlaylistAdapter.AdapterClickListener,
        PlaylistAdapter.AdapterCacheListener
{
    /**
     * Gates the download and download-and-play entries in the item context menu; being static, it
     * is shared by every instance of this screen.
     */
    private static boolean showDownloadOptions = true;
    /**
     * Consulted by shouldShowAds with the key "none" to decide whether this screen shows ads.
     */
    private static AdGate prefsHelper = new AdGate();

    /**
     * Lists the playlist rows through PlaylistAdapter; the adapter is created in refreshList and
     * read back by the receivers and service callbacks, which check it for null before use.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private View trackInfoView;
    /**
     * Refresh action item from the options menu; null until onCreateOptionsMenu runs, or when the
     * refresh action is removed, which is why startRefreshAnimation may have to defer.
     */
    private MenuItem refreshMenuItem;
    /**
     * Set when a refresh animation was requested before the menu existed; onCreateOptionsMenu
     * replays the request, and the flag is saved across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * True when the playlist can be expanded from its sources, so the options menu keeps the
     * refresh item.
     */
    private boolean needRefreshAction;
    /**
     * Result of Playlist.isExpandable for this podcast's resource arrays; decides whether onStop
     * saves the playlist and whether onRestart reloads or re-expands it.
     */
    private boolean playlistExpandable;

    /**
     * Passed to AppUtils.getAppName when share text falls back to the app name; it stays -1 in
     * this class.
     */
    int selectedIndex = -1;

    /**
     * Track-info dialog state, kept in fields and in the saved-instance bundle so dialog 2 can be
     * rebuilt with the same text and scroll offset after the activity is recreated.
     */
    boolean showingTrackInfo;
    int trackInfoScrollY;
    private String statusText;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched while the progress dialog (id 3) is up; saved as a
     * parcelable so a recreated activity knows a fetch was in progress.
     */
    AudioItem pendingItem;
    /**
     * Running info fetch; cancelled from the progress dialog's cancel listener and in onDestroy.
     */
    TrackInfoTask pendingTask;
    /**
     * Compared with a live stream's URI in isNewHtml; a match skips the stream info fetch and
     * shows empty info instead.
     */
    volatile String lastBadHtml;

	/**
	 * Playlist shown in the list; replaced when the playlist manager reports a load or expansion,
	 * or by the audio service's own instance when both describe the same list.
	 */
	private Playlist playlist;
	private CacheSnapshot listSource;
	/**
	 * Latest cache sync task, cancelled in onStop.
	 */
	private CacheSyncTask refreshTask;
    /**
     * These views are cached after a lazy findViewById; onStop clears trackTitleView and
     * progressBar so they are looked up again after a restart.
     */
    private SeekBar progressBar;
    private TextView currentTimeView;
    private TextView trackTitleView;

	/**
	 * Ringtone request waiting on a permission flow: the context menu group (1, 2 or 3) and the
	 * track index, both -1 when nothing is pending.
	 */
	private int pendingRequestType = -1;
	/**
	 * Last position reported through onPositionChanged; -1 reports are not stored.
	 */
	private int pendingSeek;
	private int pendingTrackId = -1;
    /**
     * Toggled by blinkTimer to flash the current-time label on and off.
     */
    private boolean blinkVisible;

    /**
     * The four local receivers are created and registered in onStart and unregistered and nulled
     * in onStop, so a non-null field means that receiver is registered.
     */
    private AudioServiceReceiver audioServiceReceiver;
	/**
	 * cacheBound and cacheStarting, like serviceBound and serviceStarting below, stop onStart from
	 * binding a service a second time while a bind is established or under way.
	 */
	private boolean cacheBound;
	private boolean cacheStarting;
	private AudioCacheService cacheService;
    private AudioCacheServiceReceiver cacheReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Obtained in onCreate and used in onStart and onStop to register and unregister the
     * receivers, so they hear only broadcasts sent inside this app's process.
     */
    private LocalBroadcastManager localBroadcastManager;
	private PlayMode playerType = PlayMode.STREAM;
    /**
     * Permission flags for the ringtone, notification and alarm context actions (groups 1 to 3);
     * the constructor sets all three to false.
     */
    private boolean alarmAllowed;
    private boolean autoPlayPending;
    private boolean notificationAllowed;
	private boolean ringtoneAllowed;
    private boolean configChanging;
    /**
     * serviceStarting marks a bind request that has been sent but not yet connected; onStart
     * checks it with serviceBound before binding, and playTrack binds when serviceBound is false.
     */
    private boolean serviceBound;
    private boolean serviceStarting;
    private AudioService audioService;
    /**
     * Track index to play once the list and the audio service are both ready, read from the
     * launching intent's "AutoPlayTrack" extra and reset to -1 after use.
     */
    private int autoPlayTrack = -1;
    /**
     * shareEnabled gates the share context entry; shareMenuEnabled decides whether the options
     * menu keeps its share item.
     */
    private boolean shareEnabled;
    private boolean shareMenuEnabled;
    private int displayRotation;

    /**
     * Reused by setRepeatMode so a new repeat message replaces the one on screen instead of
     * queueing another toast.
     */
    private Toast toast;
    private int unsetPositionA;
    private int unsetPositionB;

    /**
     * Created in the constructor, so it posts to the thread that built the activity; used to run
     * dialog changes requested from info-task callbacks.
     */
    private final Handler handler;

    /**
     * Playback service connection. On connect it reconciles playlists: a non-empty service
     * playlist that is the same list replaces ours, an empty or missing one receives ours, and a
     * different non-empty one is left playing untouched.
     */
    private ServiceConnection audioConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder)
        {
            // The null check on audioService just below guards against serviceRef yielding
            // nothing.
            audioService = (AudioService)((ServiceBinder)binder).serviceRef.get();
            serviceBound = true;
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // Adopting the service's own instance lets the list show the index and
                    // playback state the service is using, and the adapter is pointed at that
                    // instance as well.
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        // Sets the same player type 2 that this class passes in its START and PLAY
                        // intents.
                        audioService.playerType = 2;
                        audioService.setActive(true);
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // The service had no playlist, or an empty one, so it takes ours.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setActive(true);
                }

                // Cache statuses depend on which track the service is playing, so a sync is
                // started once the service is known.
                startCacheSync();
                // A pending auto-play runs here when the service connects after the list was
                // built; refreshList handles the opposite order. An explicit track wins over the
                // generic pending flag, which plays track 0.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            // Rebuilds the options menu, because the go-to-current-track item's visibility depends
            // on the service.
            supportInvalidateOptionsMenu();
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            serviceBound = false;
        }
    };

    /**
     * Cache service connection: selects the shared cache file, merges this podcast's own cache
     * file into it, hands the service to the adapter and starts a status sync.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder)
        {
            cacheService = (AudioCacheService)((ServiceBinder)binder).serviceRef.get();
            cacheBound = true;
            cacheService.selectCache("audio_cache.dat");
            cacheService.loadAndMerge("Podcast24931_cache.dat");
            // Reactivates the audio service when it is already playing this same playlist,
            // mirroring what the audio connection does.
            if (audioService != null && playlist != null
                    && playlist.isSamePlaylist(audioService.getPlaylist())) {
                audioService.setActive(true);
            }

            // The adapter reads download states from the cache service, so it is given the service
            // as soon as it connects.
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCache(cacheService);
            }

            startCacheSync();
        }

        // On an unexpected disconnect the adapter loses its cache reference so it stops querying a
        // service that is gone.
        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            cacheBound = false;
            listSource = null;
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCache((CacheSnapshot)null);
            }
        }
    };

    /**
     * Flashes the current-time label by flipping its visibility on each tick of BlinkTimer.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
    {
        public void run()
        {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });


    /**
     * Sets defaults before onCreate: services unbound, ringtone, notification and alarm actions
     * disabled, sharing enabled and rotation unknown.
     */
    public Podcast24931()
    {
        toast = null;

        unsetPositionA = -536870913;
        unsetPositionB = -536870913;
        serviceBound = false;
        serviceStarting = false;

		ringtoneAllowed = false;
		notificationAllowed = false;
		alarmAllowed = false;

		shareEnabled = true;
		shareMenuEnabled = true;

        blinkVisible = false;
        handler = new Handler();

        displayRotation = -1;
    }

    /**
     * Copies the service's position into the seek bar and time label, showing 0:00 when the
     * position is -1, and re-posts itself every 1000 ms while the service is playing; once
     * playback pauses or stops it does not re-post.
     */
    private Runnable progressUpdater = new Runnable()
    {
        public void run()
        {
            if (audioService == null) {
                return;
            }

            // onStop nulls progressBar, so a tick that arrives afterwards ends here.
            if (progressBar == null) {
                return;
            }

            int position = audioService.getPosition();
            if (position != -1) {
                progressBar.setProgress(position);
                if (currentTimeView == null) {
                    currentTimeView = (TextView)findViewById(R.id.time_current);
                }

                if (currentTimeView != null) {
                    currentTimeView.setText(TimeFormatter.format(position));
                }
            } else {
                progressBar.setProgress(position);
                if (currentTimeView == null) {
                    currentTimeView = (TextView)findViewById(R.id.time_current);
                }

                if (currentTimeView != null) {
                    currentTimeView.setText("0:00");
                }
            }

            if (audioService.isPlaying()) {
                progressBar.postDelayed(progressUpdater, 1000L);
            }
        }
    };

	/**
	 * Collapses the refresh action view and drops any deferred start request.
	 */
	private void stopRefreshAnimation()
	{
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}

		startProgressWhenReady = false;
	}

	/**
	 * Asks the playlist manager service to write the current playlist to the JSON file; the list
	 * travels through the manager's static current-playlist slot, set just before startService,
	 * not through the intent.
	 */
	private void savePlaylist()
	{
		Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24931.PlaylistManager.action.SAVE",
							       null, this, Podcast24931_PlaylistManager.class);
		intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME", "Podcast24931_playlist.json");
		Podcast24931_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Wraps createPlayIntent in a service PendingIntent; callers pass a fresh code from
	 * RequestCodes.next() so pending intents for different tracks are not matched to each other,
	 * since extras do not count when matching.
	 */
	static PendingIntent createPlayPendingIntent(Context context, Playlist playlist, int trackIndex,
	                                             String title, int requestCode)
	{
		return PendingIntent.getService(context, requestCode,
		                                createPlayIntent(context, playlist, trackIndex, title), 0);
	}

	/**
	 * Builds the PLAY command for AudioService with the track index, player type 2, the playlist
	 * id and the manager prefix, plus a pending intent that starts the manager's LOAD of this
	 * podcast's playlist file.
	 */
	private static Intent createPlayIntent(Context context, Playlist playlist, int trackIndex, String title)
	{
		Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PLAY", null, context,
		                           AudioService.class);
		intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", trackIndex);
		intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
		if (playlist != null) {
			intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYLIST_ID", playlist.id);
		}

		intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYLIST_MANAGER_PREFIX",
		                Podcast24931_PlaylistManager.getActionPrefix());
		// The title extra is added only when non-empty.
		if (title != null && !title.isEmpty()) {
			intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TITLE", title);
		}

		Intent loadIntent = Podcast24931_PlaylistManager.createLoadIntent(context, "Podcast24931_playlist.json");
		intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYLIST_LOAD_INTENT",
		                PendingIntent.getService(context, RequestCodes.next(), loadIntent, 0));
		return intent;
	}

	// Builds "Title (artist, album, date) uri" for sharing.
	private String buildTrackDescription(AudioItem item)
	{
		String description = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String date = item.date;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasDate = date != null && date.length() > 0;
				// Examples with title T and URI u: artist A and album B give "T (A, B) u"; album B
				// alone gives "T (B) u"; artist A with a date gives "T (A, date) u"; a date alone
				// gives "T (date) u"; none of the three gives "T u". The date is shown in the
				// abbreviated date format of the device locale.
				if (hasArtist || hasAlbum || hasDate) {
					String details = title + " (";
					if (hasArtist) {
						details = details + artist;
						if (hasAlbum) {
							details = details + ", " + album;
						}

						if (hasDate) {
							Date trackDate = DateParser.parse(date);
							details = details + ", " + DateUtils.formatDateTime(this, trackDate.getTime(),
							        DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
						}
					} else if (!hasAlbum) {
						if (hasDate) {
							Date trackDate = DateParser.parse(date);
							details = details + DateUtils.formatDateTime(this, trackDate.getTime(),
							        DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
						}
					} else {
						details = details + album;
						if (hasDate) {
							Date trackDate = DateParser.parse(date);
							details = details + ", " + DateUtils.formatDateTime(this, trackDate.getTime(),
							        DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
						}
					}

					title = details + ")";
				}

				// title is non-empty in this branch, so a space always separates it from the URI.
				description = (title.length() > 0 ? title + " " : title) + item.uri;
			} else {
				String uri = item.uri;
				if (uri != null && uri.length() > 0) {
					description = item.uri;
				}
			}
		}

		// Both branches pass through the listening_to format string, even when the description is
		// empty.
		return getString(R.string.listening_to, description);
	}

	/**
	 * Shows a two-button confirmation; both buttons call the same listener, which tells them apart
	 * by its which argument, and cancelling the dialog goes to cancelListener.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
	                               DialogInterface.OnCancelListener cancelListener)
	{
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener)
				.create().show();
	}

	/**
	 * Applies a repeat mode to the service and the playlist, persists its enum name under
	 * REPEAT_MODE in the SoundBoardActivity preferences file, and shows message as a short toast
	 * when it is non-empty.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
	{
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}

		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}

		SharedPreferences prefs =
				getSharedPreferences("uk.dralarix.gospel.sermons.christian.podcasts.SoundBoardActivity", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}

			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * Starts a new CacheSyncTask; called after either service connects.
	 */
	private void startCacheSync()
	{
		refreshTask = new CacheSyncTask();
		if (refreshTask != null) {
			refreshTask.execute();
		}
	}

	// Hands the service's playing position and state over to a newly loaded playlist.
	private void syncServicePlaylist(Playlist newList)
	{
		// With no service playlist, newList is handed over as is. Otherwise, when serviceList
		// matches the old playlist the index step is skipped; when it does not, the service must
		// be playing the same list as newList or the method returns without touching the service.
		if (audioService != null && newList != null) {
			Playlist serviceList = audioService.getPlaylist();
			if (serviceList != null) {
				Playlist.prepare();
				if (!serviceList.matches((Object)playlist)) {
					if (!serviceList.isSamePlaylist(newList)) {
						return;
					}

					// Keeps the service's index when newList holds the same item there; otherwise
					// searches newList for the service's current item, first as an item and then
					// by URI. Example: if the playing episode moved from index 2 to 5 in the
					// refreshed list, the search finds 5.
					int trackId = serviceList.getCurrentIndex();
					if (trackId == -1 ||
						!AudioItem.areSame(newList.getItem(trackId), audioService.getCurrentItem())) {
						AudioItem serviceTrack = audioService.getCurrentItem();
						if (serviceTrack != null) {
							trackId = newList.indexOf(serviceTrack);
							if (trackId == -1) {
								trackId = newList.indexOfUri(serviceTrack.uri);
							}
						} else {
							trackId = -1;
						}
					}

					// The found index is applied only when newList reports it valid, so a failed
					// search leaves newList's own index.
					if (newList.isValidIndex(trackId)) {
						newList.setCurrentIndex(trackId);
					}
				}

				// Copies the service's playback state, which the context menu reads to pick play,
				// pause and stop entries.
				newList.playbackState = audioService.getState();
			}

			// Reached whenever the early return was not taken, including when the service had no
			// playlist.
			audioService.setPlaylist(newList);
			audioService.playerType = 2;
		}
	}

    /**
     * Handles AudioService broadcasts: state changes redraw the list, position changes update the
     * seek bar and time label, and error messages replace the track title text.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
			// The check comes before the action test, so broadcasts while the service plays
			// another playlist are dropped entirely.
			if (!isCurrentPlaylistPlaying()) {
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
				if (progressBar != null) {
		            int position = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_POSITION", 0);
		            progressBar.setProgress(position);
					if (currentTimeView == null) {
						currentTimeView = (TextView)findViewById(R.id.time_current);
					}

					if (currentTimeView != null) {
						currentTimeView.setText(TimeFormatter.format(position));
					}
				}
        	} else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.ERROR".equals(action)) {
                String errorMessage =
                        intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                	showStatusText(errorMessage);
                }
            }
        }
    };

	/**
	 * Keeps the list in step with the cache service: status changes redraw rows, deleting a file
	 * for a track in this playlist shows a toast, a load of the shared or this podcast's cache
	 * file resyncs statuses, and errors with a message are toasted.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
	        String action = intent.getAction();
			if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
	        	RecyclerView.Adapter adapter = recyclerView.getAdapter();
	        	if (adapter != null) {
	        		adapter.notifyDataSetChanged();
	        	}
			} else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADED".equals(action) ||
			           "uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				String uri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
				if (uri != null && uri.length() > 0) {
					if (playlist != null) {
						playlist.indexOfUri(uri);
					}
				}
			} else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DELETED".equals(action)) {
				String uri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
				if (uri != null && uri.length() > 0) {
					if (playlist != null) {
						int trackId = playlist.indexOfUri(uri);
						if (trackId != -1) {
                            CharSequence text =
                                getText(R.string.downloaded_file_deleted);
							Toast.makeText(Podcast24931.this, text, Toast.LENGTH_LONG).show();
						}
					}
				}
			} else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.LOADED".equals(action)) {
				// Only the two cache files this screen merges matter; loads of other cache files
				// are ignored.
				String fileName = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FILENAME");
				if (fileName != null &&
                    (fileName.equals("audio_cache.dat") || fileName.equals("Podcast24931_cache.dat"))) {
					// Something that may be in our cache was loaded.
					refreshTask = new CacheSyncTask();
					if (refreshTask != null) {
						refreshTask.execute();
					}

		        	RecyclerView.Adapter adapter = recyclerView.getAdapter();
		        	if (adapter != null) {
		        		adapter.notifyDataSetChanged();
		        	}
				}
			} else if (!"uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.CANCELLED".equals(action)
			           && "uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ERROR".equals(action)) {
                String errorMessage =
                        intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.ERROR_MESSAGE");
                if (errorMessage != null && errorMessage.length() > 0) {
					Toast.makeText(Podcast24931.this, errorMessage, Toast.LENGTH_LONG).show();
                }
			}
	    }
	};

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	};

	/**
	 * Reacts to the playlist manager: a loaded or expanded playlist replaces the current one, a
	 * missing saved playlist triggers an expansion from resources, and an expansion error stops
	 * the refresh animation.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24931.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before playlist is replaced, so it tells whether the service was on the
				// old list or had none; in that case the service is later moved onto the new
				// instance.
				boolean playingCurrentPlaylist = (audioService != null &&
						                          (audioService.getPlaylist() == null ||
						                          audioService.getPlaylist().isSamePlaylist(playlist)));
				// Loaded lists get repeat OFF and this screen's shuffle mode rather than whatever
				// was stored with them.
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist savedList = Podcast24931_PlaylistManager.getCurrentPlaylist();
				if (savedList != null) {
					playlist = savedList;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// syncServicePlaylist carries the playing index over, refreshList redraws and
					// may start a pending auto-play, and savePlaylist writes the list back.
					syncServicePlaylist(playlist);
	                refreshList();
	                savePlaylist();
	                if (playingCurrentPlaylist) {
	                	audioService.setPlaylist(Podcast24931.this.playlist);
	                	audioService.playerType = 2;
					}

					supportInvalidateOptionsMenu();
				}
			} else if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24931.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
			} else if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24931.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean playingCurrentPlaylist = (audioService != null &&
										          (audioService.getPlaylist() == null ||
										          audioService.getPlaylist().isSamePlaylist(playlist)));
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				// Same handling as a load, except the list is not saved here; the expand request
				// already asked the manager to save after expanding.
				Playlist expandedList = Podcast24931_PlaylistManager.getCurrentPlaylist();
				if (expandedList != null) {
					playlist = expandedList;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
	                refreshList();
					if (playingCurrentPlaylist) {
						audioService.setPlaylist(Podcast24931.this.playlist);
						audioService.playerType = 2;
					}

					supportInvalidateOptionsMenu();
				}

				// Runs whether or not a list arrived, ending the animation started by
				// expandPlaylist.
				stopRefreshAnimation();
			} else if (!"uk.dralarix.gospel.sermons.christian.podcasts.Podcast24931.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
			           && "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24931.PlaylistManager.broadcast.ERROR".equals(action)) {
				String status = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.STATUS");
				if (status != null) {
					// valueOf throws IllegalArgumentException if the status name matches no
					// PlaylistStatus constant.
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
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
	};

	/**
	 * Sets up the list, restores dialog and refresh state from the bundle, then either asks the
	 * playlist manager for the saved playlist or builds a fixed playlist straight from resource
	 * arrays; when the manager is already busy, the result arrives later through the receivers
	 * registered in onStart.
	 */
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setActivityTitle(R.string.Podcast24931_activity_title);

        recyclerView = (RecyclerView)findViewById(R.id.recycler);

        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Set when a track info fetch was in progress at recreation; together with
        // showingTrackInfo it selects a zero max age for the playlist load.
        boolean gettingInfo = false;
		// These keys must match the ones written in onSaveInstanceState.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null) {
				gettingInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");

			// Shows the last status text again, such as an audio error message.
			if (statusText != null) {
				showStatusText(statusText);
			}

			startProgressWhenReady =
					savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Read from the launching intent and consumed once both the list and the audio service are
        // ready.
        autoPlayTrack = -1;

        Intent intent = getIntent();
        if (intent != null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            boolean loadedFromNotification = intent.getBooleanExtra("fromNotification", false);
        }

		autoPlayPending = false;

		// A new load is requested only when the manager is not already loading or expanding, so
		// recreation does not queue a second request.
		if (!Podcast24931_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable =
					Playlist.isExpandable(this, R.array.Podcast24931_track_types, R.array.Podcast24931_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// Zero when track info state is being restored, otherwise one day; the value is
				// sent to the manager as MAX_AGE_MILLISECS.
				long maxAge = (showingTrackInfo || gettingInfo) ? 0L : DateUtils.DAY_IN_MILLIS;
				loadPlaylist(maxAge);
			} else {
                // Non-expandable podcasts build their list at once from the resource arrays of
                // files, titles, descriptions and types, with MANUAL source, this screen's shuffle
                // mode and repeat off.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        		expander.path = "Podcast24931/podcast_playlist_407387_214224_24931";
                Playlist.PlaylistExpander loaded = expander.fromResources(this,
                                  R.array.Podcast24931_track_files,
        						  R.array.Podcast24931_track_titles,
        						  R.array.Podcast24931_track_descriptions,
        						  R.array.Podcast24931_track_types);
                loaded.source = Playlist.PlaylistSource.MANUAL;
                loaded.shuffleMode = getShuffleMode();
                loaded.repeatMode = Playlist.RepeatMode.OFF;
        		loaded.itemClassName = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24931_Episode";
        		playlist = loaded.build();
				refreshList();
			}
		} else {
            // On a fresh start while the manager is busy, the expandable flag is computed here so
            // the refresh item is shown; after recreation it was already restored from the bundle.
            if (savedInstanceState == null) {
				playlistExpandable =
		            Playlist.isExpandable(this, R.array.Podcast24931_track_types,
		                                R.array.Podcast24931_track_files);
		 		if (playlistExpandable) {
		 			needRefreshAction = true;
		 		}
            }

			// Resumes the refresh animation for an expansion still running; it is deferred until
			// the menu exists.
			if (Podcast24931_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}

        // Hardware volume keys adjust the music stream while this screen is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdLoader.loadBanner(this,
                (LinearLayout)findViewById(R.id.contentAdLayout));

        // Records the display rotation at creation.
        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).
        		  getDefaultDisplay();

        if (display != null) {
        	displayRotation = display.getRotation();
        }
	}

	/**
	 * Opens the episode screen for the tapped track: the playlist goes through the manager's
	 * static slot and the index as TRACK_INDEX, FLAG_ACTIVITY_CLEAR_TOP brings an existing episode
	 * screen forward instead of stacking another, and the launch runs through the interstitial ad
	 * loader via IntentLauncher.
	 */
	@Override
    public void onItemClick(int itemId)
    {
		// Negative ids mean no item, so nothing opens.
		if (itemId < 0) {
			return;
		}

		Intent intent = new Intent(this, Podcast24931_Episode.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("TRACK_INDEX", itemId);

		Podcast24931_PlaylistManager.setCurrentPlaylist(playlist);
        AdLoader.showInterstitial(this, new IntentLauncher(this, intent));
    }

	/**
	 * Keeps the last valid position reported by the base class.
	 */
	@Override
	protected void onPositionChanged(int value, int extra)
	{
		if (value != -1) {
			pendingSeek = value;
		}
	}

    /**
     * Builds the per-track context menu. The item id carries the track index and the group id the
     * action (11 download and play, 12 download, 13 cancel download, 14 stream, 15 play, 16 pause,
     * 17 stop, 18 rewind, 19 delete, 4 share), which onContextItemSelected maps back.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int trackId)
    {
    	if (playlist == null || !playlist.isValidIndex(trackId)) {
    		return;
    	}

		AudioItem track = playlist.getItem(trackId);
		if (track != null) {
			menu.setHeaderTitle(track.title);
		} else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}

		// Playback and download entries need the cache service; without it the share entry is the
		// only one that can appear.
		if (cacheService != null) {
			// Remote tracks with no local copy get download, stream and playback entries based on
			// their cache status; other tracks go to the else branch.
			if (track != null && track.isRemote() &&
				!track.isLocalFile() &&
				!cacheService.hasLocalFile(track.uri)) {
				if (showDownloadOptions) {
					String trackUri = track.uri;
					CacheItem.CacheStatus status =
							(cacheService != null) ?
									// status may be null.
	                        cacheService.getStatus(trackUri) : null;
	                // Download entries are hidden while the track is queued, downloading,
	                // downloaded or playing; download-and-play is also hidden while it streams. A
	                // null status matches none of these, so both entries show.
	                if (status != CacheItem.CacheStatus.QUEUED &&
	                    status != CacheItem.CacheStatus.DOWNLOADING &&
	                    status != CacheItem.CacheStatus.DOWNLOADED &&
	                    status != CacheItem.CacheStatus.PLAYING) {

						if (cacheService.getStatus(track.uri) !=
								CacheItem.CacheStatus.STREAMING){
							menu.add(11, trackId, Menu.NONE,
									 R.string.audio_context_menu_download_and_play);
						}

						menu.add(12, trackId, Menu.NONE,
				    		 R.string.audio_context_menu_download);
	                }
				}

				// Only allow user to cancel download if the item is being downloaded right
				// now.
				String trackUri = track.uri;
				CacheItem.CacheStatus status =
						(cacheService != null) ? cacheService.getStatus(trackUri) : null;
				// Cancel is offered only during an active download, not while the track is queued.
				boolean downloading = (status == CacheItem.CacheStatus.DOWNLOADING);
				if (downloading) {
					menu.add(13, trackId, Menu.NONE,
				    		 R.string.audio_context_menu_cancel_download);
				}

				String itemUri = track.uri;
				CacheItem.CacheStatus cacheStatus =
						(cacheService != null) ?
								cacheService.getStatus(itemUri) :
								null;
				// Streaming is offered unless the track is already streaming, downloading,
				// downloaded or playing; a queued track can still be streamed.
				boolean streamable = (cacheService != null) &&
			             (cacheStatus != CacheItem.CacheStatus.STREAMING &&
			              cacheStatus != CacheItem.CacheStatus.DOWNLOADING &&
			              cacheStatus != CacheItem.CacheStatus.DOWNLOADED &&
			              cacheStatus != CacheItem.CacheStatus.PLAYING);

                if (streamable) {
                	menu.add(14, trackId, Menu.NONE,
                			 R.string.audio_context_menu_stream);
                }

				// Pause and stop apply only when the service is on this playlist and this row is
				// its current track.
				boolean currentlyPlayingList =
						(audioService != null &&
						 playlist.isSamePlaylist(audioService.getPlaylist()));
				boolean selectedTrackIsCurrent =
                        (currentlyPlayingList &&
                         playlist.isCurrentIndex(trackId));
				if (selectedTrackIsCurrent && audioService.isPlaying()) {
					menu.add(16, trackId, Menu.NONE,
							 R.string.audio_context_menu_pause);
				}

				if (selectedTrackIsCurrent &&
					(audioService.isPlaying() ||
					 audioService.isPaused())) {
					menu.add(17, trackId, Menu.NONE,
							 R.string.audio_context_menu_stop);
                    // Rewind appears for the current track once playback has moved past zero, and
                    // for other tracks when the cache holds a saved progress above zero.
                    if (audioService != null && audioService.getPosition() > 0) {
                        menu.add(18, trackId, Menu.NONE,
                                 R.string.audio_context_menu_rewind);
                    }
				} else if (cacheService.getProgress(track.uri) > 0) {
					menu.add(18, trackId, Menu.NONE,
							 R.string.audio_context_menu_rewind);
				}
			} else {
				// Local or cached tracks: the choice uses the playlist's stored playback state,
				// which syncServicePlaylist copies from the service.
				boolean currentlyPlayingList =
						(audioService != null &&
						 playlist.isSamePlaylist(audioService.getPlaylist()));
				boolean selectedTrackIsCurrent =
                        (currentlyPlayingList &&
                         playlist.isCurrentIndex(trackId));
				AudioService.PlaybackState state = playlist.playbackState;
				// Play is offered unless this row is the current track and already playing; pause
				// covers Playing and Preparing, and stop any state except Stopped.
				if (!selectedTrackIsCurrent || state != AudioService.PlaybackState.Playing) {
					menu.add(15, trackId, Menu.NONE,
							 R.string.audio_context_menu_play);
				}
				if (selectedTrackIsCurrent) {
					if (state == AudioService.PlaybackState.Playing ||
						state == AudioService.PlaybackState.Preparing) {
						menu.add(16, trackId, Menu.NONE,
								 R.string.audio_context_menu_pause);
					}

					if (state != AudioService.PlaybackState.Stopped) {
						menu.add(17, trackId, Menu.NONE,
								 R.string.audio_context_menu_stop);
					}

					if (audioService != null && audioService.getPosition() > 0) {
						menu.add(18, trackId, Menu.NONE,
								 R.string.audio_context_menu_rewind);
					}
				} else if (cacheService.getProgress(track.uri) > 0) {
					menu.add(18, trackId, Menu.NONE,
							 R.string.audio_context_menu_rewind);
				}

				// Delete appears only when the cache service reports a local file for the track.
				if (track != null && cacheService.hasLocalFile(track.uri)) {
					menu.add(19, trackId, Menu.NONE,
				    		 R.string.audio_context_menu_delete);
				}
			}
		}

		// Share is added whether or not the cache service is bound.
		if (shareEnabled) {
			menu.add(4, trackId, Menu.NONE,
	    		 R.string.audio_context_menu_share);
		}
    }

	/**
	 * Runs the action picked in the context menu, reading the track index from the item id and the
	 * action from the group id; returns true when this class handled the item.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
        int index = item.getItemId();
        // Items without a track index go to the base class.
        if (index == -1) {
            return super.onContextItemSelected(item);
        }

        // Group 6 stores the track and opens the progress dialog (id 3), whose onPrepareDialog
        // starts the info fetch.
        if (item.getGroupId() == 6) {
            if (playlist != null) {
                AudioItem track = playlist.getItem(index);
                if (track != null) {
                    pendingItem = track;
                    showDialog(3);
                }
            }
        } else {
            switch (item.getGroupId()) {
                case 15:
                case 14: {
                    playTrack(index);
                    // Play and stream both go through playTrack, which adds the cached resume
                    // position when there is one.
                    Analytics.logEvent("Podcast", "Play", "Podcast24931");
                    break;
                }

                case 16: {
                    // Pause and stop act only on the current track of the playlist the service is
                    // playing, by sending the service its pause or stop action.
                    if (audioService == null ||
                            playlist == null ||
                            !(playlist.isSamePlaylist(audioService.getPlaylist())) ||
                            !playlist.isCurrentIndex(index)) {
                        break;
                    }

                    audioService.playerType = 2;
                    audioService.setActive(true);
                    Intent intent =
                            new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                    break;
                }

                case 17: {
                    if (audioService == null ||
                            playlist == null ||
                            !(playlist.isSamePlaylist(audioService.getPlaylist())) ||
                            !playlist.isCurrentIndex(index)) {
                        break;
                    }

                    audioService.playerType = 2;
                    audioService.setActive(true);
                    Intent intent =
                            new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                    break;
                }

                case 18: {
                    if (audioService == null || playlist == null) {
                        break;
                    }

                    // Rewind: for a track that is not playing only its saved cache progress is
                    // cleared; for the current track the service also seeks to 0. Either path
                    // redraws the list when something changed.
                    boolean changed = false;
                    if (!(playlist.isSamePlaylist(audioService.getPlaylist())) ||
                            !playlist.isCurrentIndex(index)) {
                        if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(index), 0);
                            changed = true;
                        }
                    } else {
                        audioService.playerType = 2;
                        audioService.setActive(true);
                        audioService.seekTo(0);

                        if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(index), 0);
                        }

                        changed = true;
                    }

                    if (changed) {
                        RecyclerView.Adapter adapter =
                                recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }

                    break;
                }

                case 13: {
                    if (playlist != null) {
                        if (cacheService != null) {
                            AudioItem track = playlist.getItem(index);
                            if (track != null) {
                                cacheService.cancelDownload(track.uri);
                            }
                        }
                    }

                    break;
                }

                // Delete uses the bound cache service when there is one, otherwise sends a DELETE
                // intent naming the URI so the cache service starts and handles it.
                case 19: {
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(index);
                        if (track != null) {
                            if (cacheService != null) {
                                cacheService.deleteItem(track.uri);
                            } else {
                                Intent cacheIntent =
                                        new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DELETE",
                                            null, getApplicationContext(),
                                            AudioCacheService.class);
                                cacheIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", track.uri);
                                startService(cacheIntent);
                            }
                        }
                    }

                    break;
                }

                // Download applies only to remote, non-live items; the same bound-or-intent choice
                // as delete is made, with auto-play off.
                case 12: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            if (audioItem.isRemote() &&
                                    !audioItem.type.isLiveStream()) {
                                if (cacheService == null) {
                                    Intent cacheIntent =
                                            new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD",
                                                null, getApplicationContext(),
                                                AudioCacheService.class);
                                    cacheIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI",
                                            audioItem.uri);
                                    cacheIntent.
                                            putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY",
                                            false);
                                    startService(cacheIntent);
                                } else {
                                    cacheService.startDownload(audioItem.uri, false);
                                }
                            }
                        }
                    }

                    break;
                }

                // Download and play: a pending PLAY intent for this track is built first and
                // handed to the cache service as the auto-play intent; if it cannot be built an
                // error toast is shown instead.
                case 11: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            if (audioItem.isRemote() &&
                                    !audioItem.type.isLiveStream()) {
                                // A fresh request code keeps this pending intent from matching one
                                // made for another track.
                                int requestCode = RequestCodes.next();
                                PendingIntent playIntent =
                                        createPlayPendingIntent(this, playlist, index,
                                        		audioItem.title, requestCode);
                                if (playIntent != null) {
                                    if (cacheService == null) {
                                        Intent cacheIntent =
                                                new Intent(
                                                    "uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD",
                                                    null, getApplicationContext(),
                                                    AudioCacheService.class);
                                        cacheIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI",
                                                audioItem.uri);
                                        cacheIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY",
                                                true);
                                        cacheIntent.
                                                putExtra(
                                                     "uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY_INTENT",
                                                     playIntent);
                                        startService(cacheIntent);
                                    } else {
                                        cacheService.startDownloadWithAutoplay(audioItem.uri,
                                                false, true, playIntent);
                                    }

                                    Analytics.logEvent("Podcast", "Play", "Podcast24931");
                                } else {
                                    CharSequence text =
                                        getText(R.string.error_unable_to_start_audio_service);
                                    Toast.makeText(this, text, Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    }

                    break;
                }

                // Groups 1 to 3 set the track as ringtone, notification or alarm sound when
                // allowed. Without write-settings access the user is first sent to the system
                // screen, and the request resumes from onActivityResult.
                case 1: {
                    if (ringtoneAllowed) {
						if (canWriteSettings()) {
							requestRingtonePermission(1, index);
						} else {
							requestWriteSettings(1, index);
						}
                    }

                    break;
                }

                case 2: {
                    if (notificationAllowed) {
						if (canWriteSettings()) {
							requestRingtonePermission(2, index);
						} else {
							requestWriteSettings(2, index);
						}
                    }

                    break;
                }

                case 3: {
                    if (alarmAllowed) {
						if (canWriteSettings()) {
							requestRingtonePermission(3, index);
						} else {
							requestWriteSettings(3, index);
						}
                    }

                    break;
                }

                // Shares a plain-text description of the track through ACTION_SEND; if the
                // description is empty, the app name wrapped in listening_to is shared instead.
                case 4:
                    if (shareEnabled) {
                        Intent shareIntent = null;
                        if (playlist != null) {
                            AudioItem selectedAudio =
                                     playlist.getItem(index);
                            if (selectedAudio != null) {
                                CharSequence trackDescription =
                                        buildTrackDescription(selectedAudio);
                                if (trackDescription.length() == 0) {
                                    trackDescription =
                                            getString(R.string.listening_to,
                                            AppUtils.getAppName(this, selectedIndex));
                                }

                           		shareIntent = new Intent(Intent.ACTION_SEND);
                           		shareIntent.setType("text/plain");
                           		shareIntent.putExtra(Intent.EXTRA_TEXT,
                           				             trackDescription);
                            } else {
                                CharSequence text =
                                        getText(
                                            R.string.error_could_not_get_selected_item);
                                Toast.makeText(this, text, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            CharSequence text = getText(R.string.error_no_playlist);
                            Toast.makeText(this, text, Toast.LENGTH_LONG).show();
                        }

                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }

                    break;

                default:
                    // Pass on other menu selections.
                    return super.onContextItemSelected(item);
			}
		}

		return true;
	}

	// Create the track info view now, then fill out the text in onPrepareDialog.
	@Override
	protected Dialog onCreateDialog(int dialogId)
	{
		Dialog dialog;
		switch (dialogId) {
		// Dialog 3 is an indeterminate spinner shown while track info loads; cancelling it cancels
		// the fetch and removes the dialog so the next showDialog(3) builds a new one.
		case 3:
			ProgressDialog progressDialog = new ProgressDialog(this);
			dialog = progressDialog;
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					// Acts only while a fetch is running.
					if (pendingTask != null) {
						pendingTask.cancel(true);
						pendingTask = null;
						pendingItem = null;
						removeDialog(3);
					}
				}
			});
			break;

		// Dialog 2 inflates the track info layout and keeps it in trackInfoView so onPrepareDialog
		// and onSaveInstanceState can reach its views; closing it by OK or by cancel clears
		// showingTrackInfo.
		case 2:
            Context context = this;
            LayoutInflater inflater = LayoutInflater.from(context);
            trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
            dialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok,
                            new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    })
                    .create();
			break;

		default:
			dialog = super.onCreateDialog(dialogId);
			break;
		}

		return dialog;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		// Dialog 3 starts the matching info fetch for pendingItem; dialog 2 fills the track info
		// view from the trackInfo fields.
		super.onPrepareDialog(id, dialog);

		switch (id) {
		case 3: {
			final AudioItem item = pendingItem;
			if (item != null) {
				TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
					@Override
					public void onTrackInfo(TrackInfo2 trackInfo) {
						showTrackInfo(item, trackInfo);
					}
				};

				// Live streams are queried with StreamInfoTask unless their URI equals
				// lastBadHtml, in which case empty info is shown right away.
				if (item.type.isLiveStream()) {
					if (isNewHtml(item.uri)) {
						pendingItem = item;
						StreamInfoTask streamTask = new StreamInfoTask(listener);
						pendingTask = streamTask;
						streamTask.execute(item.uri);
						return;
					}

					showTrackInfo(item, TrackInfo2.empty());
					return;
				}

				pendingItem = item;
				// Assets are opened inside the playlist's folder: folder "f" and URI "a.mp3" give
				// "f/a.mp3", and an empty or missing folder gives "a.mp3". A failed open shows the
				// dialog with no fetched info.
				if (item.isAsset()) {
					AssetInfoTask assetTask = new AssetInfoTask(listener);
					pendingTask = assetTask;
					try {
						String fileName = item.uri;
						String folder = playlist != null ? playlist.folder : null;
						String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
						assetTask.execute(getAssets().openFd(path));
						return;
					} catch (IOException e) {
						e.printStackTrace();
						showTrackInfo(item, null);
						return;
					}
				}

				// Any other item is fetched by URI with RemoteInfoTask.
				RemoteInfoTask remoteTask = new RemoteInfoTask(listener);
				pendingTask = remoteTask;
				remoteTask.execute(item.uri);
				return;
			}

			// There is no item to fetch, so the spinner is removed; the removal is posted rather
			// than run inside prepare.
			if (handler != null) {
				handler.post(new Runnable() {
					public void run() {
						removeDialog(3);
					}
				});
			}
			break;
		}

		case 2:
			// Each section (artist, album, year, shoutcast, description) shows its heading,
			// divider and text when its field is non-empty and is set GONE otherwise; an empty
			// title is replaced by track_has_no_title.
			if (showingTrackInfo && trackInfoView != null) {
	            TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (textView != null) {
		            String trackInfoArtist =
		            (trackInfoTitle != null && trackInfoTitle.length() > 0) ?
				    trackInfoTitle : getString(R.string.track_has_no_title);
					textView.setText(trackInfoArtist);
				}

				View header = trackInfoView.findViewById(R.id.artist_heading);
				View line = trackInfoView.findViewById(R.id.artist_line);
				textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (header != null) {
						header.setVisibility(View.VISIBLE);
					}

					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}

					if (textView != null) {
						textView.setText(trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (header != null) {
						header.setVisibility(View.GONE);
					}

					if (line != null) {
						line.setVisibility(View.GONE);
					}

					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				header = trackInfoView.findViewById(R.id.album_heading);
				line = trackInfoView.findViewById(R.id.album_line);
				textView = (TextView)trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (header != null) {
						header.setVisibility(View.VISIBLE);
					}

					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}

					if (textView != null) {
						textView.setText(trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (header != null) {
						header.setVisibility(View.GONE);
					}

					if (line != null) {
						line.setVisibility(View.GONE);
					}

					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				header = trackInfoView.findViewById(R.id.year_heading);
				line = trackInfoView.findViewById(R.id.year_line);
				textView = (TextView)trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (header != null) {
						header.setVisibility(View.VISIBLE);
					}

					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}

					if (textView != null) {
						textView.setText(trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (header != null) {
						header.setVisibility(View.GONE);
					}

					if (line != null) {
						line.setVisibility(View.GONE);
					}

					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				header = trackInfoView.findViewById(R.id.shoutcast_heading);
				line = trackInfoView.findViewById(R.id.shoutcast_line);
				textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (header != null) {
						header.setVisibility(View.VISIBLE);
					}

					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}

					if (textView != null) {
						textView.setText(trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (header != null) {
						header.setVisibility(View.GONE);
					}

					if (line != null) {
						line.setVisibility(View.GONE);
					}

					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				header = trackInfoView.findViewById(R.id.description_heading);
				line = trackInfoView.findViewById(R.id.description_line);
				textView = (TextView)trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (header != null) {
						header.setVisibility(View.VISIBLE);
					}

					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}

					if (textView != null) {
						textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);

						// The scroll restore is posted so it runs after the new description text
						// has been laid out.
						final ScrollView scrollView =
								(ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							scrollView.post(new Runnable() {
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (header != null) {
						header.setVisibility(View.GONE);
					}

					if (line != null) {
						line.setVisibility(View.GONE);
					}

					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
			}
			break;
		}
	}

	/**
	 * True for a non-null URI that differs from lastBadHtml; while lastBadHtml is null every
	 * non-null URI passes.
	 */
	private boolean isNewHtml(String html)
	{
		return html != null && !html.equals(lastBadHtml);
	}

	/**
	 * Called with fetched info from a task listener or directly; clears the pending fetch and,
	 * through the handler, swaps the spinner for the track info dialog.
	 */
	private void showTrackInfo(final AudioItem item, final TrackInfo2 trackInfo)
	{
		pendingTask = null;
		pendingItem = null;

		final Handler handler = this.handler;
		if (handler != null) {
    		handler.post(new Runnable() {
    			public void run() {
    				removeDialog(3);

    				String info = "";
    				// Stream info is used only when it is neither null nor the shared empty
    				// instance, compared by reference. Its song title goes two line breaks below
    				// the item title, and online status, listener counts, peak, maximum and
    				// bitrate go on separate lines into the shoutcast section.
    				if (trackInfo != null &&
    				    trackInfo != TrackInfo2.empty()) {
						String newLine = System.getProperty("line.separator");

						trackInfoTitle = (trackInfo.getSongTitle().length() > 0) ?
			                (item.title + newLine + newLine + trackInfo.getSongTitle()) : item.title;

						String onlineStatus =
								getString((trackInfo.online != 0) ?
									R.string.metadata_status_online : R.string.metadata_status_offline);
						String currentListeners =
							       getString(R.string.metadata_current_listeners,
							                 trackInfo.currentListeners, trackInfo.uniqueListeners);
						String peakListeners =
						       getString(R.string.metadata_peak_listeners, trackInfo.peakListeners);
						String maxListeners =
							getString(R.string.metadata_max_listeners, trackInfo.maxListeners);
						String bitRate = getString(R.string.metadata_bitrate, trackInfo.bitrate);

						info = onlineStatus + newLine + currentListeners + newLine +
							   peakListeners + newLine +
							   maxListeners + newLine + bitRate;
    				} else {
						trackInfoTitle = item.title;
    				}

    				trackInfoShoutcast = info;
					// Artist, album and year are cleared, so the dialog shows just the title,
					// stream info and the item's description.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;

					// showDialog runs onPrepareDialog each time, which copies the fields just set
					// into the view.
					showDialog(2);
	    		}
	    	});
		}
	}

	/**
	 * Shows text in the track title label and keeps it so onSaveInstanceState can store it.
	 */
	private void showStatusText(String text)
	{
		statusText = text;
		if (trackTitleView == null) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}

		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}

	/**
	 * True when external storage is mounted with read and write access.
	 */
	private static boolean isStorageMounted()
	{
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * Maps a ringtone type to its display string: 1 ringtone, 2 notification, 4 alarm; any other
	 * value throws IllegalArgumentException.
	 */
	private String soundTypeName(int ringtoneType)
	{
		int type;
		switch (ringtoneType) {
			case 2:
				type = R.string.notification_sound;
				break;
			case 4:
				type = R.string.alarm_sound;
				break;
			case 1:
				type = R.string.ringtone;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}

		return getString(type);
	}

	/**
	 * Stores the request, then sets the sound straight away when storage write permission is held.
	 * Otherwise it requests WRITE_EXTERNAL_STORAGE with whichRingtone as the request code, after a
	 * rationale dialog when the system says one is due, and onRequestPermissionsResult finishes
	 * the job.
	 */
	private void requestRingtonePermission(int whichRingtone, int trackId)
	{
		pendingRequestType = whichRingtone;
		pendingTrackId = trackId;

		if (android.support.v4.content.ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
	         PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            	showConfirmDialog(getString(R.string.file_save_permission_request),
            			          new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Podcast24931.this,
                                        new String[]{ android.Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                                      pendingRequestType);
                                break;

                            default:
                            // Negative, any other button and cancel all drop the pending request.
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestType = -1;
                                pendingTrackId = -1;
                                break;
                        }
                    }
                },
						          new DialogInterface.OnCancelListener() {
						        	  public void onCancel(DialogInterface dialog) {
										  pendingRequestType = -1;
										  pendingTrackId = -1;
						        	  }
						          });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{ android.Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        whichRingtone);
            }
        } else {
			// Menu group 3 means alarm, whose ringtone type is 4; groups 1 and 2 map to types 1
			// and 2.
			switch (whichRingtone) {
				case 1:
					setSoundFromTrack(trackId, 1);
					break;
				case 2:
					setSoundFromTrack(trackId, 2);
					break;
				case 3:
					setSoundFromTrack(trackId, 4);
					break;
				default:
					break;
			}

        	pendingRequestType = -1;
			pendingTrackId = -1;
		}
	}

	/**
	 * Asks the user to grant write-settings access, then opens the system screen for this package
	 * with request code 50; onActivityResult picks up the stored request.
	 */
	private void requestWriteSettings(int whichRingtone, int trackId)
	{
		pendingRequestType = whichRingtone;
		pendingTrackId = trackId;

		showConfirmDialog(getString(R.string.write_settings_permission_request),
						  new DialogInterface.OnClickListener() {
    		@Override
    		public void onClick(DialogInterface dialog, int which) {
    			switch (which) {
    			case DialogInterface.BUTTON_POSITIVE:
    				 Intent intent =
   				           new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
   					intent.setData(Uri.parse("package:uk.dralarix.gospel.sermons.christian.podcasts"));
   					startActivityForResult(intent, 50);
    				break;

    			default:
    			case DialogInterface.BUTTON_NEGATIVE:
    				pendingRequestType = -1;
    				pendingTrackId = -1;
    				break;
    			}
    		}
    	},
    			          new DialogInterface.OnCancelListener() {
    			        	  public void onCancel(DialogInterface dialog) {
								  pendingRequestType = -1;
								  pendingTrackId = -1;
    			        	  }
    			          });
	}

	/**
	 * Request codes 1 to 3 are the menu groups sent by requestRingtonePermission; on a grant the
	 * sound is set for pendingTrackId, with code 3 mapped to type 4. The pending request is
	 * cleared whatever the result.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
	                                       String[] permissions, int[] grantResults)
	{
		int ringtoneType;
		switch (requestCode) {
		case 3:
			if (grantResults.length > 0 &&
			    grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				ringtoneType = 4;
				setSoundFromTrack(pendingTrackId, ringtoneType);
			}

			break;

		case 2:
			if (grantResults.length > 0 &&
			    grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				ringtoneType = 2;
				setSoundFromTrack(pendingTrackId, ringtoneType);
			}

			break;

		case 1:
			if (grantResults.length > 0 &&
			        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				ringtoneType = 1;
				setSoundFromTrack(pendingTrackId, ringtoneType);
			}

			break;

		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}

		pendingRequestType = -1;
		pendingTrackId = -1;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// The result code is not read; access is checked again instead, and when granted the
		// stored request continues into the storage permission step.
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (pendingRequestType != -1 && pendingTrackId != -1) {
                    requestRingtonePermission(pendingRequestType, pendingTrackId);
				}
			} else {
				pendingRequestType = -1;
				pendingTrackId = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Write-settings access is checked at runtime from API 23; earlier versions report true.
	 */
	private boolean canWriteSettings()
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		} else {
			return true;
		}
	}

	/**
	 * Treats the device as having a phone radio when no TelephonyManager is available.
	 */
	private boolean hasPhoneRadio()
	{
		boolean hasPhoneRadio = true;
		TelephonyManager telephonyManager =
				(TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
		    int phoneType = telephonyManager.getPhoneType();
		    hasPhoneRadio = phoneType != TelephonyManager.PHONE_TYPE_NONE;
        }

		return hasPhoneRadio;
	}

	/**
	 * Checks, in order, mounted storage, a playlist, a valid track, that it is not a live stream,
	 * and that a phone ringtone has a phone radio, toasting the reason when a check fails; then
	 * sends the item, playlist folder and type to SetRingtoneService.
	 */
	private void setSoundFromTrack(final int trackId, final int ringtoneType)
	{
		if (isStorageMounted()) {
			if (playlist != null) {
				AudioItem audioItem = playlist.isValidIndex(trackId) ?
						              playlist.getItem(trackId) : null;
				if (audioItem != null) {
					if (audioItem.type.isLiveStream()) {
                        CharSequence text =
                            getString(R.string.unable_to_set_live_stream,
                            soundTypeName(ringtoneType));
						Toast.makeText(Podcast24931.this, text, Toast.LENGTH_LONG).show();
						return;
					} else if (!hasPhoneRadio() && ringtoneType == 1) {
                        CharSequence text =
                            getText(R.string.unable_to_set_ringtone_on_wifi);
						Toast.makeText(Podcast24931.this, text, Toast.LENGTH_LONG).show();
						return;
					} else {
                        Intent ringtoneIntent = new Intent(Podcast24931.this, SetRingtoneService.class);
                        ringtoneIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.AUDIO_ITEM", audioItem);
                        ringtoneIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        ringtoneIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(ringtoneIntent);
						return;
                    }
				} else {
                    CharSequence text =
                        getText(R.string.error_could_not_get_selected_item);
					Toast.makeText(this, text, Toast.LENGTH_LONG).show();
				}
			} else {
                CharSequence text = getText(R.string.error_no_playlist);
				Toast.makeText(Podcast24931.this, text, Toast.LENGTH_LONG).show();
			}
		} else {
            CharSequence text =
                getString(R.string.unable_to_set_no_external_storage,
                soundTypeName(ringtoneType));
			Toast.makeText(Podcast24931.this, text, Toast.LENGTH_LONG).show();
		}
	}

    /**
     * Shuffle mode stamped onto the playlists this screen builds or receives.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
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
	 * Starts a track: marks it current in the playlist, hands the playlist to the service and
	 * sends PLAY with the index and the cached resume position. Does nothing when the adapter has
	 * no item there or the service is not bound.
	 */
	private void playTrack(int trackId)
	{
		if (playlist != null) {
			playlist.setCurrentIndex(trackId);
		}

		RecyclerView.Adapter adapter = recyclerView.getAdapter();
		final AudioItem audioItem = (adapter != null) ?
				((AudioItem)((PlaylistAdapter)adapter).getItem(trackId)) : null;
		if (audioItem != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 2;
				audioService.setActive(true);

				Intent intent =
				        new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", trackId);
		    	if (cacheService != null) {
		    		int position = cacheService.getProgress(audioItem.uri);
		    		// A stored progress of 0 is sent too, so playback starts from the beginning;
		    		// negative values are left out.
		    		if (position >= 0) {
	    	 	    	intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_TO", position);
		    		}
	    		}

				startService(intent);
				// The title label is looked up again next time it is needed.
				trackTitleView = null;
				// Also binds when no connection exists yet, so onServiceConnected runs for the
				// service just started.
				if (!serviceBound) {
					serviceStarting = true;
					bindService(intent, audioConnection, BIND_AUTO_CREATE);
				}
			}
		}
	}

	/**
	 * Handles the player buttons. Play, pause and stop go straight to the service; previous and
	 * next go to the service when it is playing this playlist, otherwise they only move the
	 * playlist's current index and redraw. Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to
	 * OFF.
	 */
	public void onClick(View view)
	{
		if (view == null) {
			return;
		}

		int id = view.getId();
		if (id == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 2;

				Intent intent =
					        new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				// Play resumes from the playlist's current index, or index 0 without a playlist.
				intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX",
						(playlist != null) ? playlist.getCurrentIndex() : 0);
				intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
				startService(intent);

				Analytics.logEvent("Podcast", "Play", "Podcast24931");
			}
		} else if (id == R.id.pause) {
			if (audioService != null) {
				Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(intent);
			}
		} else if (id == R.id.stop) {
			if (audioService != null) {
				Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(stopIntent);
			}
		} else if (id == R.id.prev) {
			boolean playingCurrentPlaylist = isCurrentPlaylistPlaying();
			if (playingCurrentPlaylist) {
				Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
				startService(prevIntent);
			} else if (playlist != null) {
				playlist.previous();
                // Refresh the adapter to make the correct item playing.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
			} else {
                CharSequence text = getText(R.string.error_no_playlist);
				Toast.makeText(Podcast24931.this, text, Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.next) {
			if (isCurrentPlaylistPlaying()) {
				Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(nextIntent);
			} else if (playlist != null) {
				playlist.next(Playlist.AdvanceReason.MANUAL);
                // Refresh the adapter to make the correct item playing.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
			} else {
                CharSequence text =
                         getText(R.string.error_no_playlist);
				Toast.makeText(this, text, Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.indicator_shuffle) {
			Playlist.ShuffleMode shuffleMode = getShuffleMode();
	        if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
	        	shuffleMode = Playlist.ShuffleMode.SHUFFLE;
	        } else {
	        	shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
	        }
		} else if (id == R.id.indicator_repeat) {
			// Without a playlist the cycle starts from OFF, and setRepeatMode still updates the
			// service and preferences.
			Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
			switch (repeatMode) {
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

	/**
	 * True when the service is bound and holds the same playlist as this screen.
	 */
	private boolean isCurrentPlaylistPlaying()
	{
		return audioService != null &&
			   playlist != null &&
		   	   playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * Asks the manager to load this podcast's saved playlist JSON with the given maximum age;
	 * PlaylistManagerReceiver handles the outcome.
	 */
	private void loadPlaylist(long maxAgeMillis)
	{
		Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24931.PlaylistManager.action.LOAD",
			                       null, this, Podcast24931_PlaylistManager.class);
		intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME", "Podcast24931_playlist.json");
		intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	/**
	 * Sends an EXPAND request with the resource ids of the files, titles, descriptions and types
	 * arrays and asks for a save afterwards. The manager's current playlist is first set to an
	 * expander-built list carrying the path, source, modes and episode class, and the refresh
	 * animation starts.
	 */
	private void expandPlaylist()
	{
		Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24931.PlaylistManager.action.EXPAND",
							 null, getApplicationContext(), Podcast24931_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = "Podcast24931/podcast_playlist_407387_214224_24931";
		expander.source = Playlist.PlaylistSource.MANUAL;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.itemClassName = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24931_Episode";
		Podcast24931_PlaylistManager.setCurrentPlaylist(expander.build());
		intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILES_RES_ID",
				       R.array.Podcast24931_track_files);
	    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.TITLES_RES_ID",
	    		        R.array.Podcast24931_track_titles);
	    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
	    		        R.array.Podcast24931_track_descriptions);
	    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				        R.array.Podcast24931_track_types);
		intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME", "Podcast24931_playlist.json");
		intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

		startRefreshAnimation();
	}

	/**
	 * Attaches a new adapter or updates the existing one with the playlist and cache, restores the
	 * saved scroll position, then handles a pending auto-play. Auto-play starts only when the
	 * service is stopped, or paused on another playlist; a request made while the service or
	 * playlist is missing stays pending.
	 */
	private void refreshList()
	{
		if (recyclerView == null) {
			return;
		}

		RecyclerView.Adapter adapter = recyclerView.getAdapter();
		if (adapter == null) {
			recyclerView.setAdapter
                    (new PlaylistAdapter(this, this, this,
                            playlist,
                            cacheService,
                            R.layout.podcast_list_row_podcast24931));
		} else {
			adapter = recyclerView.getAdapter();
			if (adapter != null) {
				PlaylistAdapter playlistAdapter = (PlaylistAdapter)adapter;
				playlistAdapter.setPlaylist(playlist);
				if (cacheService != null) {
					playlistAdapter.setCache(cacheService);
				}
			}
		}

		restoreScrollPosition();

		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean playingCurrentPlaylist =
						playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() ||
					(audioService.isPaused() && !playingCurrentPlaylist)) {
					playTrack(autoPlayTrack);
				}

				// The explicit track request is consumed even when playback was not started.
				autoPlayTrack = -1;
			} else if (autoPlayPending) {
				boolean playingCurrentPlaylist =
						playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() ||
					(audioService.isPaused() && !playingCurrentPlaylist)) {
				    playTrack(0);
				}
			} else {
				return;
			}

			autoPlayPending = false;
		}
	}

	/**
	 * Scrolls to the row index saved under listIndex in this activity's preferences, 0 by default.
	 */
	private void restoreScrollPosition()
	{
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			int index = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(index);
			}
		}
	}

	/**
	 * Saves the first completely visible row, or 0 when none is, plus the playlist's playback
	 * state name and current index.
	 */
	private void saveScrollState()
	{
		int listIndex = 0;
        if (layoutManager != null) {
        	listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
        	// NO_POSITION comes back when no row is completely visible, for example in an empty
        	// list.
        	if (listIndex == RecyclerView.NO_POSITION){
        	    listIndex = 0;
        	}
        } else {
        	return;
        }

		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
		    SharedPreferences.Editor editor = prefs.edit();
			if (editor == null) {
				return;
			}

			editor.putInt("listIndex", listIndex);

			// Save the current list state so the current random playlist
			// can continue after mild memory losses.
			if (playlist != null) {
				editor.putString("playerState",
				                 playlist.playbackState.name());
				editor.putInt("currentTrack",
				              playlist.getCurrentIndex());
			}

			editor.commit();
		}
	}

	@Override
	protected boolean isHomeActivity()
	{
		return false;
	}

	@Override
	protected String getActivityType()
	{
		return "Podcast";
	}

	@Override
	protected String getActivityTitle()
	{
		return getString(R.string.Podcast24931_activity_title);
	}

	@Override
	public String[] getActivityClasses()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean shouldShowAds() {
		return prefsHelper.isAllowed(this, "none");
	}

	@Override
	protected void setContentLayout() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Reloads the content banner after the base class loads its ads.
	 */
	@Override
	public void loadAds() {
		super.loadAds();
		AdLoader.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

	/**
	 * On return to the screen an expandable playlist is refreshed: re-expanded when the manager's
	 * status is EXPANDED, reloaded with a one-day maximum age when SAVED, and otherwise left as
	 * is.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();

		if (playlistExpandable) {
			AdLoader.reset();

			PlaylistStatus statusFlags =
					Podcast24931_PlaylistManager.readStatus(this);
			if (statusFlags == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (statusFlags == PlaylistStatus.SAVED) {
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		// These keys must match the ones read back in onCreate; the scroll offset is read from the
		// live dialog only while it is showing.
		super.onSaveInstanceState(outState);

		if (pendingItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}

		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo) {
			if (trackInfoView != null) {
				View scrollView = trackInfoView.findViewById(R.id.scrollview);
				if (scrollView != null) {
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

		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	/**
	 * Cancels a running info fetch and drops the service reference before the base teardown.
	 */
	@Override
	public void onDestroy()
	{
		if (pendingTask != null) {
			pendingTask.cancel(true);
			pendingTask = null;
		}

		pendingItem = null;

		audioService = null;
		super.onDestroy();
	}

	/**
	 * Expands the refresh action now, or records the request for onCreateOptionsMenu when the menu
	 * item does not exist yet.
	 */
	private void startRefreshAnimation()
	{
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}

	/**
	 * Inflates the options menu, pins share to the action bar when enabled, and keeps the refresh
	 * item only while needRefreshAction is set, replaying a deferred animation.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_list_options_menu, menu);

		if (shareMenuEnabled) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

        if (needRefreshAction) {
        	refreshMenuItem = menu.findItem(R.id.refresh);
        	if (startProgressWhenReady) {
        		startRefreshAnimation();
        	}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.createOptionsMenu(inflater, menu);
	}

	/**
	 * Shows go-to-current-track only when the service is playing this playlist and a current index
	 * is set.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem gotoItem = menu.findItem(R.id.goto_current_track);
		if (gotoItem != null) {
			boolean visible = false;
			if (playlist != null && audioService != null) {
				boolean playingCurrentPlaylist =
						playlist.isSamePlaylist(audioService.getPlaylist());
				int currentTrackId = playlist.getCurrentIndex();
				visible = (playingCurrentPlaylist &&
						   currentTrackId != -1);
			}

			gotoItem.setVisible(visible);
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Handles options menu items, returning true for those handled here and passing the rest,
	 * including both shuffle items, to the base class.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = true;
		Intent intent;

		switch (item.getItemId()) {
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent =
                            new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }

                break;

			// Opens the episode screen at the playing track, like onItemClick but without the ad;
			// otherwise falls through to the no_current_track toast.
			case R.id.goto_current_track:
                if (playlist != null && audioService != null) {
					boolean playingCurrentPlaylist =
							playlist.isSamePlaylist(audioService.getPlaylist());
					int currentTrackId = playlist.getCurrentIndex();
					if (playingCurrentPlaylist && currentTrackId != -1) {
						intent = new Intent(this, Podcast24931_Episode.class);

						intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						intent.putExtra("TRACK_INDEX", currentTrackId);

						Podcast24931_PlaylistManager.setCurrentPlaylist(playlist);
						startActivity(intent);
						break;
					}
				}

				// Else fall through.
                CharSequence text = getText(R.string.no_current_track);
				Toast.makeText(this, text, Toast.LENGTH_LONG).show();
				break;

			case R.id.preferences:
				intent = new Intent(this, PodcastPreferences.class);

				startActivity(intent);
				break;

			// Repeat items need a playlist; without one they go to the base class.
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
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                } else {
                    handled = false;
                }
				break;

			case R.id.shuffle_mode_on:
                handled = false;
				break;

			case R.id.shuffle_mode_off:
                handled = false;
				break;

			// Share text comes from the playlist's current item when the service is inactive;
			// otherwise from the service's now-playing text, wrapped in listening_to unless empty
			// or equal to no_track, followed by the current item's URI.
			case R.id.share:
				String trackDescription = "";
				if (audioService == null || !audioService.isActive()) {
					if (playlist != null && playlist.getCurrentIndex() != -1) {
						trackDescription = buildTrackDescription(playlist.getCurrentItem());
					}
				} else {
					trackDescription = audioService.getNowPlayingText();
					if (trackDescription == null ||
						trackDescription.length() == 0 ||
					    trackDescription.equals(getString(R.string.no_track))) {
						trackDescription = "";
					} else {
						trackDescription =
						    getString(R.string.listening_to,
								              trackDescription);
					}

					AudioItem lastItem = audioService.getCurrentItem();
					if (lastItem != null) {
						if (trackDescription.length() > 0) {
							trackDescription += " ";
						}

						trackDescription += lastItem.uri;
					}
				}

				// Falls back to the app name when nothing else produced text.
				if (trackDescription.length() == 0) {
					trackDescription = getString(R.string.listening_to,
					                   AppUtils.getAppName(this, selectedIndex));
				}

				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT,
						             trackDescription);
				startActivity(shareIntent);

				break;

			// Saves the scroll position before expanding, so refreshList can return to it.
			case R.id.refresh:
			    saveScrollState();
				expandPlaylist();
				Analytics.logEvent("Podcast", "Refresh", "Podcast24931");
				break;

	        default:
	            handled = false;
				break;
		}

		if (!handled) {
			// If we did not handle the menu item, try the superclass method.
			return super.onOptionsItemSelected(item);
		} else {
			return true;
		}
	}

	/**
	 * Saves the scroll position on each pause and clears configChanging, which
	 * onRetainCustomNonConfigurationInstance sets.
	 */
	@Override
	public void onPause()
	{
		super.onPause();
		saveScrollState();
		configChanging = false;
	}

	/**
	 * Undoes onStart: saves an expandable playlist unless the manager is already saving or
	 * expanding, cancels the sync task, unbinds both services, asks the cache service to save and
	 * unregisters the receivers. The adapter drops its cache before the cache service is unbound.
	 */
	@Override
	public void onStop()
	{
		super.onStop();

		if (playlistExpandable &&
				!Podcast24931_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		if (refreshTask != null) {
			refreshTask.cancel(true);
			refreshTask = null;
		}

		if (serviceBound) {
			unbindService(audioConnection);
			serviceBound = false;
			serviceStarting = false;
		}

        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        if (adapter != null) {
        	adapter.setCache((CacheSnapshot)null);
        }

		// Called before cacheService is nulled below, so the bound instance is passed in.
		AudioCacheService.requestSaveCache(this, cacheService);

		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
			cacheStarting = false;
			cacheService = null;
		}

		if (cacheReceiver != null) {
			localBroadcastManager.unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}

		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (ringtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		trackTitleView = null;
		progressBar = null;
		stopRefreshAnimation();
	}

	/**
	 * Reads the play mode preference, binds the audio service and starts and binds the cache
	 * service unless a bind exists or is under way, and registers the four receivers. When the
	 * cache is already bound it reselects the shared cache and merges this podcast's file again.
	 */
	@Override
    public void onStart()
    {
        super.onStart();

		playerType = PodcastPreferences.getPlayMode(this);

		// Bind to AudioService
		if (!serviceBound && !serviceStarting) {
			serviceStarting = true;
			// In onStart the audio service is bound but not started, so the binding creates it;
			// playTrack starts it explicitly.
			Intent intent =
					new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.START",
							   null, this, AudioService.class);
			intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
			bindService(intent, audioConnection, BIND_AUTO_CREATE);
		}

        if (!cacheBound && !cacheStarting) {
        	cacheStarting = true;
	        Intent cacheIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.START",
            		                        null, getApplicationContext(), AudioCacheService.class);
	        // The cache service is started before binding so it keeps running after this screen
	        // unbinds; BIND_IMPORTANT raises its priority to that of this screen.
	        startService(cacheIntent);
        	bindService(cacheIntent, cacheConnection,
        			    BIND_AUTO_CREATE | BIND_IMPORTANT);
        } else if (cacheBound) {
        	if (cacheService != null) {
        		cacheService.selectCache("audio_cache.dat");
        		cacheService.loadAndMerge("Podcast24931_cache.dat");
        	}
        }

		if (cacheReceiver == null) {
			// Receive notifications from the Cache Service, e.g. that something was
			// downloaded or the cache was loaded, so the list can be updated.
			IntentFilter cacheFilter =
		            new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADED");
			cacheFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.STATUS_CHANGE");
			cacheFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ALREADY_IN_CACHE");
			cacheFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DELETED");
			cacheFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.LOADED");
			cacheFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.CANCELLED");
			cacheFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ERROR");
			cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
			cacheReceiver = new AudioCacheServiceReceiver();
			if (cacheReceiver != null) {
				localBroadcastManager.registerReceiver(cacheReceiver,
						                    cacheFilter);
			}
        }

		if (audioServiceReceiver == null) {
			// Receive playback notifications from the Audio Service.
			IntentFilter audioFilter =
		            new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.STATE_CHANGED");
			audioFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.POSITION_CHANGED");
			audioFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.TRACK_CHANGED");
			audioFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.ERROR");
			audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver,
        		                              audioFilter);
			}
        }

		if (ringtoneReceiver == null) {
			IntentFilter ringtoneFilter =
		            new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.RINGTONE_SET");
			ringtoneFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.ERROR");
			ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				localBroadcastManager.registerReceiver(ringtoneReceiver,
                		                    ringtoneFilter);
			}
		}

		if (playlistReceiver == null) {
			IntentFilter playlistFilter =
		            new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24931.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24931.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24931.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24931.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24931.PlaylistManager.broadcast.ERROR");
			playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				localBroadcastManager.registerReceiver(playlistReceiver,
						                playlistFilter);
			}
		}
    }

	/**
	 * Marks a configuration change in progress; onPause clears the flag.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		configChanging = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Background pass over the playlist that brings cache entries in line with files on storage
	 * and, when the audio service is bound, with the playing track; onPostExecute redraws the list
	 * if anything changed.
	 */
	final class CacheSyncTask extends AsyncTask
	{
		/*
		 * Scan the playlist and bring the cache statuses in line with the files on
		 * storage and with the player's current state.
		 */
		@Override
		protected Object doInBackground(Object[] params)
		{
			// Reads the activity's fields from the background thread; the loops check isCancelled
			// so onStop can end the pass early.
			AudioCacheService cacheService = Podcast24931.this.cacheService;
			// This method runs on a background thread.

			boolean changed = false;

			if (playlist != null &&
                cacheService != null) {
				int count = 0;
				boolean haveStorage = StorageUtils.isExternalStorageAvailable();
				// QUEUED downloads are started only when downloading is allowed.
				boolean downloading = StorageUtils.isDownloadAllowed();
				if (audioService != null) {
					boolean playingCurrentPlaylist =
							playlist.isSamePlaylist(audioService.getPlaylist());
					AudioItem currentTrack =
							(playingCurrentPlaylist) ?
							audioService.getCurrentItem() :
						    AudioItem.empty();

					count = playlist.size();
					for (int i = 0; i < count; ++i) {
						if (isCancelled()) {
							break;
						}

						AudioItem item = playlist.getItem(i);
						if (item == null) {
							continue;
						}

						String uri = item.uri;
						// When the service plays another list, currentTrack is the empty item
						// rather than a playlist entry.
						boolean isCurrent = item.isSameAs(currentTrack);
						if (cacheService.isCached(uri)) {
							CacheItem cacheItem = cacheService.getItem(uri);
							boolean canUse;
							// An entry marked available loses that mark if its file is gone or
							// storage is missing; an unavailable entry with status DOWNLOADED is
							// marked available again when its file exists, or reset to NONE when
							// it does not. Example: a downloaded episode whose file was removed
							// goes from available to unavailable on one pass.
							if (cacheItem.available) {
								if (haveStorage &&
									cacheService != null &&
									cacheItem.fileName != null &&
									cacheItem.fileName.length() > 0) {
									File localFile = new File(
										cacheService.getFilePath(cacheItem.fileName));
									canUse = localFile.exists();
								} else {
									canUse = false;
								}

								if (!canUse) {
									cacheService.setAvailable(uri, false);
									changed = true;
								}
							} else if (cacheItem.status ==
									   CacheItem.CacheStatus.DOWNLOADED) {
								if (haveStorage &&
									cacheService != null &&
									cacheItem.fileName != null &&
									cacheItem.fileName.length() > 0) {
									File localFile = new File(
										cacheService.getFilePath(cacheItem.fileName));
									canUse = localFile.exists();
								} else {
									canUse = false;
								}

								if (canUse) {
									cacheService.setAvailable(uri, true);
								} else {
									cacheService.setStatus(uri,
										CacheItem.CacheStatus.NONE);
								}

								changed = true;
							}

							CacheItem.CacheStatus status = cacheItem.status;
							if (downloading &&
								status == CacheItem.CacheStatus.QUEUED) {
								if (item.isRemote() &&
									!item.type.isLiveStream()) {
									cacheService.startDownload(item.uri, false);
								}
							} else if ((status == CacheItem.CacheStatus.PLAYING ||
									    status == CacheItem.CacheStatus.STREAMING) &&
									   (!playingCurrentPlaylist || !isCurrent)) {
								cacheService.setStatus(uri,
									                   CacheItem.CacheStatus.STOPPED);
								changed = true;
							}
						}

						// The current track gets STREAMING or PLAYING while playing, or PAUSED
						// when paused; other states leave its status unchanged.
						if (playingCurrentPlaylist && isCurrent) {
							if (audioService.isPlaying()) {
								cacheService.setStatus(uri,
									(audioService.isStreaming())
										? CacheItem.CacheStatus.STREAMING
									    : CacheItem.CacheStatus.PLAYING);
								changed = true;
							} else if (audioService.isPaused()) {
								cacheService.setStatus(uri,
										               CacheItem.CacheStatus.PAUSED);
								changed = true;
							}
						}
					}
				} else {
					// Without the audio service only the file checks run; queued downloads and
					// playback statuses are left alone.
					count = playlist.size();
					for (int i = 0; i < count; ++i) {
						if (isCancelled()) {
							break;
						}

						AudioItem item = playlist.getItem(i);
						if (item == null) {
							continue;
						}

						String uri = item.uri;
						if (cacheService.isCached(uri)) {
							CacheItem cacheItem = cacheService.getItem(uri);
							boolean canUse;
							if (cacheItem.available) {
								if (haveStorage &&
									cacheService != null &&
									cacheItem.fileName != null &&
									cacheItem.fileName.length() > 0) {
									File localFile = new File(
										cacheService.getFilePath(cacheItem.fileName));
									canUse = localFile.exists();
								} else {
									canUse = false;
								}

								if (!canUse) {
									cacheService.setAvailable(uri, false);
									changed = true;
								}
							} else if (cacheItem.status ==
									   CacheItem.CacheStatus.DOWNLOADED) {
								if (haveStorage &&
									cacheService != null &&
									cacheItem.fileName != null &&
									cacheItem.fileName.length() > 0) {
									File localFile = new File(
										cacheService.getFilePath(cacheItem.fileName));
									canUse = localFile.exists();
								} else {
									canUse = false;
								}

								if (canUse) {
									cacheService.setAvailable(uri, true);
								} else {
									cacheService.setStatus(uri,
										CacheItem.CacheStatus.NONE);
								}

								changed = true;
							}
						}
					}
				}
			}

			return changed;
		}

		// This method runs on the UI thread, and does things visible to the user.
		@Override
		protected void onPostExecute(Object result)
		{
            // Redraws only when the pass reported a change and was not cancelled.
            Boolean changed = (Boolean)result;
			if (!isCancelled() &&
				changed &&
				recyclerView != null) {
            	RecyclerView.Adapter adapter = recyclerView.getAdapter();
            	if (adapter != null) {
            		adapter.notifyDataSetChanged();
            	}
			}
		}

		@Override
		protected void onCancelled()
		{
		}
	}
}
