/*
 * Shows one podcast's episode list in a RecyclerView and drives playback, downloads and track info
 * by sending commands to separate services; it plays no audio itself. onStart binds an audio
 * service and a cache service and registers four local broadcast receivers, and onStop saves,
 * unbinds and unregisters them, so the service fields are usable only between those two calls. The
 * playlist is either built directly from string-array resources or, when those arrays mark it
 * expandable, loaded, expanded and saved by a playlist manager service that reports back by
 * broadcast. Row context-menu choices map by group id to downloads, playback commands, setting a
 * sound, sharing and a track-info dialog. A background task reconciles cache entries with files on
 * disk and redraws the list only when something changed.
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
 * Implements the row-click and context-menu callbacks of the episode list and its adapter, so the
 * adapter hands user actions on a row back to this activity along with the row index.
 */
public class Podcast24828 extends AndromoActivity implements View.OnClickListener, EpisodeListeners.ItemClickListener, EpisodeListeners.ContextMenuListener, PlaylistAdapter.AdapterClickListener, PlaylistAdapter.AdapterCacheListener {
    /**
     * Static, so every instance shares it; when false, the download and download-and-play entries
     * are left out of a remote item's context menu, while cancel, stream and the playback entries
     * remain.
     */
    private static boolean showDownloadOptions = true;
	private Playlist playlist;
    private CacheSnapshot cacheSource;
	private LocalBroadcastManager localBroadcastManager;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private TextView titleView;
	private SeekBar seekBar;
	private TextView currentTimeView;
    /**
     * Holds the last non-negative position passed to onPositionChanged; a -1 report is ignored, so
     * the last known position is kept.
     */
    private int playbackPosition;
    /**
     * Passed to AppUtils.getAppName when a share message has no track text; it starts at -1 and
     * this class never assigns it.
     */
    int fallbackIndex = -1;
	/**
	 * serviceStarting marks an audio bind request as already sent, so onStart and playTrack do not
	 * bind twice; onStop resets both flags after unbinding.
	 */
	private boolean serviceStarting = false;
	private boolean serviceBound = false;
	/**
	 * cacheBindRequested plays the same role for the cache service, keeping onStart from starting
	 * and binding it again while the first bind is pending; both flags are reset in onStop.
	 */
	private boolean cacheBound;
	private boolean cacheBindRequested;
	private AudioService audioService;
	private AudioCacheService cacheService;
	private AudioCacheServiceReceiver audioCacheReceiver;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	/**
	 * Only the most recently created sync task is held here, so onStop cancels that one; earlier
	 * tasks run to completion.
	 */
	private CacheSyncTask cacheTask;
	/**
	 * Checked after the audio service connects and after each adapter update; when true, track 0
	 * is played and the flag is cleared so this happens once.
	 */
	private boolean autoPlayFirst;
	/**
	 * Records that the refresh spinner should start once the refresh menu item exists; it is saved
	 * in the state bundle so a refresh that outlives recreation still shows the spinner.
	 */
	private boolean progressRunning;
	/**
	 * True when the resource arrays describe a playlist that the playlist manager must expand,
	 * instead of one built directly in onCreate.
	 */
	private boolean playlistExpandable;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item; it is set only for expandable
	 * playlists.
	 */
	private boolean needRefresh;
	private MenuItem refreshItem;
	private View trackInfoView;
	private String statusText;
    /**
     * These two fields remember which sound type (1 ringtone, 2 notification, 3 alarm) and which
     * row a permission flow is for, because the answer arrives later in onRequestPermissionsResult
     * or onActivityResult; -1 means nothing is pending.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
	/**
	 * Row index from the launching intent's AutoPlayTrack extra; it is played once the audio
	 * service connects or the adapter is updated, then reset to -1.
	 */
	private int pendingAutoPlayTrack = -1;
	private boolean configChanging;
    private int pendingSeekA = -536870913;
    private int pendingSeekB = -536870913;
	/**
	 * The track-info dialog's state and texts are kept in fields so onSaveInstanceState can carry
	 * them across recreation and onPrepareDialog can fill the dialog again each time it is shown.
	 */
	boolean showingTrackInfo;
	int trackInfoScrollY;
	String trackTitle;
	String trackAlbum;
	String trackArtist;
	String trackYear;
	String trackShoutcast;
	String trackDescription;
	/**
	 * Item whose info is being fetched while dialog 3 shows; it is saved in the state bundle, so a
	 * recreated activity still knows a fetch was under way.
	 */
	AudioItem pendingItem;
	TrackInfoTask pendingTask;
	/**
	 * Compared with a live stream's uri in isNewBadHtml to decide whether the remote statistics
	 * fetch runs; it is volatile and is restored from and saved to the state bundle.
	 */
	volatile String lastBadHtml;
	/**
	 * The ringtone, notification and alarm actions in onContextItemSelected run only when their
	 * flag is true; the share flag both adds the menu entry and allows the action.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
	private boolean showShareMenu = true;
	/**
	 * Refreshed from PodcastPreferences on every onStart.
	 */
	private PlayMode playerType = PlayMode.STREAM;
	/**
	 * Reused for repeat-mode messages, so a new message replaces the one on screen instead of
	 * queueing behind it.
	 */
	private Toast toast = null;
	/**
	 * Bound to the looper of the thread that constructs the activity, which is the main thread, so
	 * work posted from fetch callbacks runs on the UI thread.
	 */
	private final Handler handler = new Handler();
	/**
	 * Display rotation captured at the end of onCreate; it stays -1 if the display is unavailable.
	 */
	private int lastRotation = -1;

	private boolean blinkVisible;

	@Override
	protected final boolean isHomeActivity() {
		return false;
	}

	public Podcast24828() {
		blinkVisible = false;
	}

	@Override
	protected final String getActivityType() {
		return "Podcast";
	}

    /**
     * Static, so one gate serves every instance; shouldShowAds asks it whether banner ads are
     * allowed for this screen.
     */
    @SuppressWarnings("FieldCanBeLocal")
	private static AndromoActivity.AdGate helper = new AndromoActivity.AdGate();

	@Override
	protected final boolean shouldShowAds() {
		return helper.isAllowed(this, "none");
	}

	@Override
	protected final String getActivityTitle() {
		return getString(R.string.Podcast24828_activity_title);
	}

	@Override
	public final String[] getActivityClasses() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected final void setContentLayout() {
		setContentView(R.layout.audio_main);
	}

	@Override
	public final void loadAds() {
		super.loadAds();
		AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/**
	 * Called with playback position updates; -1 is treated as no position and leaves
	 * playbackPosition unchanged.
	 */
	@Override
	protected final void onPositionChanged(int position, int duration) {
		if (position != -1) {
			playbackPosition = position;
		}
	}

	// Toggles the visibility of the current time text
	private BlinkTimer blinkHelper = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			// Each run shows the view when blinkVisible is true and hides it otherwise, then flips
			// the flag, so successive runs alternate; starting from false, the first run hides the
			// text.
			if (currentTimeView != null) {
				if (blinkVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}
	});

	// Updates the seek bar every second while playing
	private Runnable seekBarUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getPosition();
					// -1 means the service has no position; it still goes to the seek bar, but the
					// time text shows 0:00 rather than a formatted -1.
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}
					// Reposts itself one second later only while playing, so the loop stops by
					// itself on pause or stop and has to be posted again to resume.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(seekBarUpdater, 1000L);
					}
				}
			}
		}
	};

	/**
	 * Called when the activity is first created.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Builds the list, restores dialog and menu state from the bundle, then either asks the
		// playlist manager for the playlist or builds it directly; services are bound later, in
		// onStart.
		super.onCreate(savedInstanceState);

		// The receivers registered in onStart and unregistered in onStop all go through this
		// instance.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setActivityTitle(R.string.Podcast24828_activity_title);

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		// Row changes do not change the RecyclerView's own size, so it can skip measuring itself
		// again when the adapter changes.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// Becomes true when a track-info fetch was in progress before recreation; together with
		// showingTrackInfo it makes the playlist load below use a max age of 0 instead of one day.
		boolean gettingTrackInfo = false;
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			// Every key read here must match the one written in onSaveInstanceState, including
			// this one's spelling.
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null) {
				gettingTrackInfo = true;
			}
			trackTitle = savedInstanceState.getString("TrackInfoTitle");
			trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackArtist = savedInstanceState.getString("TrackInfoArtist");
			trackYear = savedInstanceState.getString("TrackInfoYear");
			trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			// A restored error or status message is put straight back into the title view.
			if (statusText != null) {
				setStatusText(statusText);
			}
			progressRunning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();
		if (intent != null) {
			// A missing AutoPlayTrack extra gives -1, which means no auto-play.
			pendingAutoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		autoPlayFirst = false;

		// If the playlist manager is already loading or expanding, no new request is sent; the
		// activity waits for that work's broadcast through PlaylistManagerReceiver.
		if (!Podcast24828_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Podcast24828_track_types, R.array.Podcast24828_track_files);
			if (playlistExpandable) {
				needRefresh = true;
				// 24 * 60 * 60 * 1000 is one day in milliseconds, 86,400,000; while a track-info
				// dialog or fetch carries over from before, 0 is passed instead.
				loadPlaylist(!showingTrackInfo && !gettingTrackInfo ? 24 * 60 * 60 * 1000 : 0);
			} else {
				// A playlist that is not expandable is built at once from the file, title,
				// description and type arrays and shown straight away; the path, source, modes and
				// item class match those refreshPlaylist sets.
				Playlist.PlaylistExpander pfb = new Playlist.PlaylistExpander(this);
				pfb.path = "Podcast24828/podcast_playlist_407387_214224_24828";
				pfb = pfb.fromResources(this, R.array.Podcast24828_track_files, R.array.Podcast24828_track_titles, R.array.Podcast24828_track_descriptions, R.array.Podcast24828_track_types);
				pfb.source = Playlist.PlaylistSource.MANUAL;
				pfb.shuffleMode = getShuffleMode();
				pfb.repeatMode = Playlist.RepeatMode.OFF;
				pfb.itemClassName = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24828_Episode";
				playlist = pfb.build();

				updateAdapter();
			}
		} else {
            // Only on a fresh start are these flags recomputed; after recreation the values
            // restored from the bundle stand.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Podcast24828_track_types, R.array.Podcast24828_track_files);
                needRefresh = playlistExpandable;
            }
            // Shows the spinner while an expand is running; if the menu does not exist yet,
            // startProgressMenu only sets progressRunning so onCreateOptionsMenu starts it later.
            if (Podcast24828_PlaylistManager.isExpanding(this)) {
				startProgressMenu();
			}
		}

		// Hardware volume keys then change the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
	}

	/**
	 * Clears the pending fetch at once, then posts the dialog switch to handler so it runs on the
	 * UI thread whichever thread delivered the info. It removes the progress dialog, fills the
	 * text fields and shows dialog 2.
	 */
	private void showTrackInfo(AudioItem item, TrackInfo2 info) {
		pendingTask = null;
		pendingItem = null;
		if (handler != null) {
			final AudioItem itemBg = item;
			final TrackInfo2 infoBg = info;
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(3);
					// TrackInfo2.empty() is compared by reference, so only that exact instance
					// counts as no data; any other info is formatted as an online status line and
					// listener and bitrate lines.
					if (infoBg != null && infoBg != TrackInfo2.empty()) {
						String br = System.getProperty("line.separator");
						// Example: item title Sermon and song title Psalm 23 give Sermon, a blank
						// line, then Psalm 23; an empty song title leaves just the item title.
						trackTitle = infoBg.getSongTitle().length() > 0 ? (itemBg.title + br + br + infoBg.getSongTitle()) : itemBg.title;
						String online = getString(infoBg.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
						trackShoutcast = online + br +
							getString(R.string.metadata_current_listeners, infoBg.currentListeners, infoBg.uniqueListeners) + br +
							getString(R.string.metadata_peak_listeners, infoBg.peakListeners) + br +
							getString(R.string.metadata_max_listeners, infoBg.maxListeners) + br +
							getString(R.string.metadata_bitrate, infoBg.bitrate);
					} else {
						trackTitle = itemBg.title;
						trackShoutcast = "";
					}
					// Artist, album and year are blanked so onPrepareDialog hides those three
					// sections; only title, statistics and description can show from this path.
					trackArtist = "";
					trackAlbum = "";
					trackYear = "";
					trackDescription = itemBg.description;

					// A newly fetched track starts the dialog scrolled to the top, unlike a
					// restored dialog, which keeps its saved offset.
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					// Goes through onCreateDialog the first time and onPrepareDialog every time,
					// which fills the views from the fields set above.
					showDialog(2);
					isNewBadHtml(itemBg.uri);
				}
			});
		}
	}

	/**
	 * True only for a non-null uri that differs from lastBadHtml; when it is false,
	 * onPrepareDialog skips the remote fetch for a live stream and shows empty info at once.
	 */
	private boolean isNewBadHtml(String lastHtml) {
		return lastHtml != null && !lastHtml.equals(lastBadHtml);
	}

    /**
     * Keeps the text in statusText even if the view is missing, so it can be saved; the view is
     * looked up lazily and cached, and the cache is cleared in onStop and playTrack so the next
     * call finds it again.
     */
    private void setStatusText(String text) {
        statusText = text;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    /**
     * Looks up the current-time view lazily and keeps it; a missing view means the text is
     * dropped.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Copies the field into a local once, so the null check and the path lookup use the same
     * service even when called from CacheSyncTask's background thread. It gives false for no
     * service or a null or empty name, otherwise whether the file at the service's path exists.
     */
    private boolean cachedFileExists(String fileName) {
        AudioCacheService service = cacheService;
        return service != null && fileName != null && fileName.length() > 0 && new File(service.getFilePath(fileName)).exists();
    }

    /**
     * Stores the request first so the later permission answer knows what to apply. Without the
     * permission it either explains and asks after confirmation, when the system says a rationale
     * should be shown, or asks directly; with it already granted it sets the sound at once and
     * clears the pending values.
     */
    private void requestStoragePermission(final int requestCode, final int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case Dialog.BUTTON_POSITIVE:
                                // The answer arrives in onRequestPermissionsResult under this
                                // code, which then reads the row from pendingTrackIndex.
                                ActivityCompat.requestPermissions(Podcast24828.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequestCode);
                                break;
                            case Dialog.BUTTON_NEGATIVE:
                            default:
                                // The negative button, or any other choice, drops the pending
                                // request, as cancelling the dialog does.
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
            } else {
                // No explanation needed; request the permission
                ActivityCompat.requestPermissions(this, new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
            }
        } else {
            // Permission has already been granted
            switch (requestCode) {
                // Codes 1, 2 and 3 become the RingtoneManager ringtone, notification and alarm
                // types.
                case 1:
                    setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                default:
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Writing system settings is granted from a settings screen, not a runtime dialog, so this
     * confirms with the user and opens that screen with request code 50; onActivityResult picks
     * the flow up again from the stored code and row.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case Dialog.BUTTON_POSITIVE:
                        Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package uri points the settings screen at this app's own entry.
                        intent.setData(Uri.parse("package:uk.dralarix.gospel.sermons.christian.podcasts"));
                        startActivityForResult(intent, 50);
                        break;
                    case Dialog.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        });
    }

	/**
	 * Checks, in order, mounted external storage, a playlist, a valid index, an item that is not a
	 * live stream and, for ringtones only, a telephony-capable device; each failed check shows its
	 * own toast. Only when all pass is SetRingtoneService started with the item, the playlist
	 * folder and the RingtoneManager type.
	 */
	private void setAsSound(int index, final int type) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
        }
	}

	/**
	 * True only for the MEDIA_MOUNTED state; read-only or absent storage counts as not mounted.
	 */
	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	} 

	/**
	 * Moves the playlist cursor even when nothing ends up playing; playback itself needs both an
	 * adapter item at that index and a bound audio service.
	 */
	private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
		AudioItem item = null;
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		if (adapter != null) {
			item = (AudioItem) adapter.getItem(index);
		}
		if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
			audioService.setActive(true);
			Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			playIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", index);
			if (cacheService != null) {
				int seekPosition = cacheService.getProgress(item.uri);  // Get an existing cached position
				// Only a non-negative saved progress becomes the SEEK_TO extra, so the episode
				// resumes where it was left; a negative value leaves the extra out.
				if (seekPosition >= 0) {
					playIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_TO", seekPosition);
				}
			}
			// Starting the service before binding keeps it alive after onStop unbinds, which a
			// bind-only service would not survive.
			startService(playIntent);
			// Cleared so the next setStatusText looks the title view up again.
			titleView = null;
			if (!serviceBound) {
				serviceStarting = true;
				bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
			}
		}
	}

	/**
	 * Any value other than the three RingtoneManager types throws IllegalArgumentException, so
	 * callers must pass one of those.
	 */
	private String getSoundTypeName(int type) {
		int res;
		switch (type) {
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
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return getString(res);
	} 

	/**
	 * Android calls these methods on the main thread once the bind from onStart or playTrack
	 * completes.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// The binder wraps a reference to the service object, and the result can still be
			// null, which the checks below allow for.
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			serviceBound = true;

			if (playlist != null && audioService != null) {
				Playlist playlistService = audioService.getPlaylist();
				// A service playlist with items wins only when isSamePlaylist says it is this one,
				// so the activity takes over its current index and state; a different non-empty
				// playlist is left untouched.
				if (playlistService != null && playlistService.size() != 0) {
					// If the service holds a playlist with the same id, resume with it
					if (playlist.isSamePlaylist(playlistService)) {
						playlist = playlistService;
						audioService.playerType = 2;
						audioService.setActive(true);

						// Update adapter directly
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(playlistService);
						}
					}
				} else {
					// Playlist on the audio service is empty, don't replace the other one with it!
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
					audioService.setActive(true);
				}

				// Cache statuses are synced again now that the service's current item is known.
				cacheTask = new CacheSyncTask();
				if (cacheTask != null) {
					cacheTask.execute();
				}

				// An AutoPlayTrack request wins over autoPlayFirst, and both are cleared so the
				// play happens once.
				if (pendingAutoPlayTrack >= 0) {
					playTrack(pendingAutoPlayTrack);
					pendingAutoPlayTrack = -1;
					autoPlayFirst = false;
				} else if (autoPlayFirst) {
					playTrack(0);
					autoPlayFirst = false;
				}
			}

			// Rebuilds the options menu so goto_current_track reflects the newly bound service.
			supportInvalidateOptionsMenu();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}
		
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			cacheBound = true;
			// Selects the shared cache file and then merges this podcast's own cache file into it;
			// onStart repeats the same pair when the service is already bound.
			cacheService.selectCache("audio_cache.dat");
			cacheService.loadAndMerge("Podcast24828_cache.dat");
			
			// The audio service is marked active only when it already holds this playlist.
			if (audioService != null && playlist != null) {
				if (playlist.isSamePlaylist(audioService.getPlaylist())) {
					audioService.setActive(true);
				}
			}

            // Gives the adapter the live cache so rows can show download and progress state.
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCache(cacheService);
            }

            cacheTask = new CacheSyncTask();
			if (cacheTask != null) {
				cacheTask.execute();
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Clears the bound flag, the cache snapshot and the adapter's cache.
			cacheBound = false;
            cacheSource = null;
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCache((CacheSnapshot) null);
            }
        }
	};

	/**
	 * goto_current_track is visible only when the bound service holds this playlist and that
	 * playlist has a current index, the same test onOptionsItemSelected repeats before acting.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem item = menu.findItem(R.id.goto_current_track);
		if (item != null) {
			boolean isCurrentList = playlist != null &&
				audioService != null &&
				playlist.isSamePlaylist(audioService.getPlaylist());
			boolean visible = isCurrentList && playlist.getCurrentIndex() != -1;
			item.setVisible(visible);
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_list_options_menu, menu);
		// When sharing is shown it is pinned to the action bar with its own icon; otherwise the
		// item is removed from the inflated menu.
		if (showShareMenu) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				shareItem.setIcon(R.drawable.ic_share_black_24dp);
			}
		} else {
			menu.removeItem(R.id.share);
		}

		// refreshItem is kept only while needRefresh is true; a refresh started before the menu
		// existed starts its spinner here through progressRunning.
		if (needRefresh) {
			refreshItem = menu.findItem(R.id.refresh);
			if (progressRunning) {
				startProgressMenu();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.createOptionsMenu(inflater, menu);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Handles the player bar buttons; every command is an intent to the bound service's class, so
	 * nothing happens before the audio service is bound.
	 */
	@Override
	public void onClick(View view) {
		if (view != null) {
			int id = view.getId();
			// Hands the playlist over again and plays from its current index, or from 0 with no
			// playlist.
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
					startService(intent);
					Analytics.logEvent("Podcast", "Play", "Podcast24828");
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
				// While the service holds this playlist, previous and next go to the service;
				// otherwise only the local cursor moves and the list is redrawn, with a toast when
				// there is no playlist at all.
				if (isCurrentPlaylistPlaying()) {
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
				if (isCurrentPlaylistPlaying()) {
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
				// Each tap cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF with a toast; with no
				// playlist the cycle starts from OFF, so the first tap selects ONE_TRACK.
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

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.share:
				{
					// With an active service the text is the listening-to string around the
					// now-playing text, skipped when it equals the no-track string, followed by
					// the playing item's uri. Otherwise the local current item's label is used,
					// and if the text is still empty, the app name wrapped in the listening-to
					// string.
					String msg = "";

					if (audioService != null && audioService.isActive()) {
						String title = audioService.getNowPlayingText();
						if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
							msg = getString(R.string.listening_to, title);
						}
						AudioItem playingItem = audioService.getCurrentItem();
						if (playingItem != null) {
							if (msg.length() > 0) {
								msg += " ";
							}
							msg += playingItem.uri;
						}
					} else {
						if (playlist != null && playlist.getCurrentIndex() != -1) {
							msg = buildTrackLabel(playlist.getCurrentItem());
						}
					}
					if (msg.length() == 0) {
						msg = AppUtils.getAppName(Podcast24828.this, fallbackIndex);
						msg = getString(R.string.listening_to, msg);
					}
					Intent intent = new Intent(Intent.ACTION_SEND);
					intent.setType("text/plain");
					intent.putExtra(Intent.EXTRA_TEXT, msg);
					startActivity(intent);
				}
				return true;
			case R.id.preferences:
				Intent settingsIntent = new Intent(this, PodcastPreferences.class);
				startActivity(settingsIntent);
				return true;
			case R.id.goto_current_track:
				// The playlist is published through setCurrentPlaylist before the episode screen
				// starts, as onItemClick does, and TRACK_INDEX names the row.
				if (playlist != null && audioService != null) {
					boolean isCurrentList = playlist.isSamePlaylist(audioService.getPlaylist());
					int index = playlist.getCurrentIndex();
					if (isCurrentList && index != -1) {
						Intent newIntent = new Intent(this, Podcast24828_Episode.class);
						newIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						newIntent.putExtra("TRACK_INDEX", index);
						Podcast24828_PlaylistManager.setCurrentPlaylist(playlist);
						startActivity(newIntent);
						return true;
					}
				}
				// Reached when any check fails: no playlist, no service, a different playlist in
				// the service, or no current index.
				Toast.makeText(Podcast24828.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				return true;
            case R.id.refresh:
                // Saving the scroll position first lets updateAdapter restore it when the expanded
                // playlist arrives.
                saveListPosition();
                refreshPlaylist();
                Analytics.logEvent("Podcast", "Refresh", "Podcast24828");
                return true;
			// These three items act only with a playlist; without one they fall through to the
			// superclass.
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					return true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					return true;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					return true;
				}
				break;
			case R.id.shuffle_mode_off:
				break;
			case R.id.shuffle_mode_on:
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent action = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(action);
                }
				return true;
			default:
				break;
		}

		return super.onOptionsItemSelected(item);
	}

	/**
	 * Keys mirror those read in onCreate. The scroll offset is written only while the info dialog
	 * shows and its view exists; otherwise no key is written and onCreate falls back to 0.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if (pendingItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingItem);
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
		outState.putString("TrackInfoTitle", trackTitle);
		outState.putString("TrackInfoAlbum", trackAlbum);
		outState.putString("TrackInfoArtist", trackArtist);
		outState.putString("TrackInfoYear", trackYear);
		outState.putString("TrackInfoShoutcast", trackShoutcast);
		outState.putString("TrackInfoDescription", trackDescription);
		outState.putBoolean("StartProgressWhenActionReady", progressRunning);
		outState.putBoolean("NeedRefreshAction", needRefresh);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	/**
	 * Dialog 2 shows track info from the fields and dialog 3 is an indeterminate progress dialog
	 * shown while a fetch runs; any other id goes to the superclass.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
			case 2:  // Track info
				// Kept in a field so onPrepareDialog and onSaveInstanceState can reach its child
				// views.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// Both ways of closing clear showingTrackInfo, so saved state no
								// longer reports the dialog as showing.
								showingTrackInfo = false;
							}
						})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								showingTrackInfo = false;
							}
						})
					.create();
				break;
			case 3:  // Getting track info
				ProgressDialog pd = new ProgressDialog(this);
				dialog = pd;
				pd.setMessage(getString(R.string.getting_track_info));
				pd.setIndeterminate(true);
				pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface arg) {
							// Cancelling stops the running fetch and forgets the item, and
							// removeDialog discards the dialog so the next showDialog(3) builds it
							// afresh.
							if (pendingTask != null) {
								pendingTask.cancel(true);
								pendingTask = null;
								pendingItem = null;
								removeDialog(3);
							}
						}
					});
				break;
			default:
				dialog = super.onCreateDialog(id);
		}
		return dialog;
	}

	/**
	 * Runs on every showDialog, so dialog 2 is refilled from the fields each time and dialog 3
	 * starts a fresh fetch each time it appears.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
			case 2:
				// Each section below follows one rule: a non-empty value shows its heading,
				// divider line and text, while null or empty hides all three.
				if (showingTrackInfo && trackInfoView != null) {
					TextView viewTitle = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (viewTitle != null) {
						// A null or empty title shows the no-title string instead.
						viewTitle.setText(trackTitle != null && trackTitle.length() > 0 ? trackTitle : getString(R.string.track_has_no_title));
					}

					View viewArtistHeading = trackInfoView.findViewById(R.id.artist_heading);
					View viewArtistLine = trackInfoView.findViewById(R.id.artist_line);
					TextView viewArtist = (TextView) trackInfoView.findViewById(R.id.artist_text);
					if (trackArtist != null && trackArtist.length() > 0) {
						if (viewArtistHeading != null) {
							viewArtistHeading.setVisibility(View.VISIBLE);
						}
						if (viewArtistLine != null) {
							viewArtistLine.setVisibility(View.VISIBLE);
						}
						if (viewArtist != null) {
							viewArtist.setText(trackArtist);
							viewArtist.setVisibility(View.VISIBLE);
						}
					} else {
						if (viewArtistHeading != null) {
							viewArtistHeading.setVisibility(View.GONE);
						}
						if (viewArtistLine != null) {
							viewArtistLine.setVisibility(View.GONE);
						}
						if (viewArtist != null) {
							viewArtist.setVisibility(View.GONE);
						}
					}

					View viewAlbumHeading = trackInfoView.findViewById(R.id.album_heading);
					View viewAlbumLine = trackInfoView.findViewById(R.id.album_line);
					TextView viewAlbum = (TextView) trackInfoView.findViewById(R.id.album_text);
					if (trackAlbum != null && trackAlbum.length() > 0) {
						if (viewAlbumHeading != null) {
							viewAlbumHeading.setVisibility(View.VISIBLE);
						}
						if (viewAlbumLine != null) {
							viewAlbumLine.setVisibility(View.VISIBLE);
						}
						if (viewAlbum != null) {
							viewAlbum.setText(trackAlbum);
							viewAlbum.setVisibility(View.VISIBLE);
						}
					} else {
						if (viewAlbumHeading != null) {
							viewAlbumHeading.setVisibility(View.GONE);
						}
						if (viewAlbumLine != null) {
							viewAlbumLine.setVisibility(View.GONE);
						}
						if (viewAlbum != null) {
							viewAlbum.setVisibility(View.GONE);
						}
					}

					View viewYearHeading = trackInfoView.findViewById(R.id.year_heading);
					View viewYearLine = trackInfoView.findViewById(R.id.year_line);
					TextView viewYear = (TextView) trackInfoView.findViewById(R.id.year_text);
					if (trackYear != null && trackYear.length() > 0) {
						if (viewYearHeading != null) {
							viewYearHeading.setVisibility(View.VISIBLE);
						}
						if (viewYearLine != null) {
							viewYearLine.setVisibility(View.VISIBLE);
						}
						if (viewYear != null) {
							viewYear.setText(trackYear);
							viewYear.setVisibility(View.VISIBLE);
						}
					} else {
						if (viewYearHeading != null) {
							viewYearHeading.setVisibility(View.GONE);
						}
						if (viewYearLine != null) {
							viewYearLine.setVisibility(View.GONE);
						}
						if (viewYear != null) {
							viewYear.setVisibility(View.GONE);
						}
					}

					View viewShoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
					View viewShoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
					TextView viewShoutcast = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackShoutcast != null && trackShoutcast.length() > 0) {
						if (viewShoutcastHeading != null) {
							viewShoutcastHeading.setVisibility(View.VISIBLE);
						}
						if (viewShoutcastLine != null) {
							viewShoutcastLine.setVisibility(View.VISIBLE);
						}
						if (viewShoutcast != null) {
							viewShoutcast.setText(trackShoutcast);
							viewShoutcast.setVisibility(View.VISIBLE);
						}
					} else {
						if (viewShoutcastHeading != null) {
							viewShoutcastHeading.setVisibility(View.GONE);
						}
						if (viewShoutcastLine != null) {
							viewShoutcastLine.setVisibility(View.GONE);
						}
						if (viewShoutcast != null) {
							viewShoutcast.setVisibility(View.GONE);
						}
					}
					
					View viewDescriptionHeading = trackInfoView.findViewById(R.id.description_heading);
					View viewDescriptionLine = trackInfoView.findViewById(R.id.description_line);
					TextView viewDescription = (TextView) trackInfoView.findViewById(R.id.description_text);
					if (trackDescription != null && trackDescription.length() > 0) {
						if (viewDescriptionHeading != null) {
							viewDescriptionHeading.setVisibility(View.VISIBLE);
						}
						if (viewDescriptionLine != null) {
							viewDescriptionLine.setVisibility(View.VISIBLE);
						}
						if (viewDescription != null) {
							viewDescription.setText(trackDescription);
							viewDescription.setVisibility(View.VISIBLE);

							// Posting the scroll defers it until the view has been laid out, so
							// the saved offset applies to the filled text.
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
						if (viewDescriptionHeading != null) {
							viewDescriptionHeading.setVisibility(View.GONE);
						}
						if (viewDescriptionLine != null) {
							viewDescriptionLine.setVisibility(View.GONE);
						}
						if (viewDescription != null) {
							viewDescription.setVisibility(View.GONE);
						}
					}
				}
				break;
			case 3:
				// pendingItem is set by the get-track-info context action or restored in onCreate.
				if (pendingItem != null) {
					final AudioItem autoPlayItem = pendingItem;
					// Live streams fetch remote statistics through RemoteInfoTask unless
					// isNewBadHtml is false, in which case empty info is shown at once; other
					// items read metadata from an asset file descriptor or from the stream uri.
					if (autoPlayItem.type.isLiveStream()) {
						if (!isNewBadHtml(autoPlayItem.uri)) {
							showTrackInfo(autoPlayItem, TrackInfo2.empty());
						} else {
							pendingItem = autoPlayItem;
							TrackInfoTask.Listener callback = new TrackInfoTask.Listener() {
								@Override
								public void onTrackInfo(TrackInfo2 info) {
									showTrackInfo(autoPlayItem, info);
								}
							};
							RemoteInfoTask task = new RemoteInfoTask(callback);
							pendingTask = task;
							task.execute(autoPlayItem.uri);
						}
					} else {
						pendingItem = autoPlayItem;
						TrackInfoTask.Listener callback = new TrackInfoTask.Listener() {
							@Override
							public void onTrackInfo(TrackInfo2 info) {
								showTrackInfo(autoPlayItem, info);
							}
						};
						if (autoPlayItem.isAsset()) {
							AssetInfoTask task = new AssetInfoTask(callback);
							pendingTask = task;
							try {
								String filename = autoPlayItem.uri;

								// Assets live under the playlist folder when one is set: folder
								// audio with uri a.mp3 opens audio/a.mp3.
								if (playlist != null && playlist.folder != null && !"".equals(playlist.folder)) {
									filename = playlist.folder + "/" + filename;
								}
								task.execute(getAssets().openFd(filename));
							} catch (IOException ex) {
								ex.printStackTrace();
								pendingTask = null;
								pendingItem = null;
								if (handler != null) {
									handler.post(new Runnable() {
										@Override
										public void run() {
											removeDialog(3);
											Toast.makeText(Podcast24828.this, getString(R.string.unable_to_get_asset_track_info, autoPlayItem.title), Toast.LENGTH_LONG).show();
										}
									});
								}
							}
						} else {
							StreamInfoTask task = new StreamInfoTask(callback);
							pendingTask = task;
							task.execute(autoPlayItem.uri);
						}
					}
				} else {
					// With no item there is nothing to fetch, so the progress dialog is removed
					// through a post rather than inside this prepare call.
					if (handler != null) {
						handler.post(new Runnable() {
							@Override
							public void run() {
								removeDialog(3);
							}
						});
					}
				}
				break;
		}
	}
			
	/**
	 * Context items carry the row index as item id and the action as group id, matching the
	 * menu.add calls in onCreateItemContextMenu; daysPosition holds that index. Any known group
	 * returns true even when its checks stop it from acting.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int daysPosition = item.getItemId();
		if (daysPosition != -1) {
			boolean valid = true;
			switch (item.getGroupId()) {
				// Sound actions first check that system settings may be written; without that the
				// settings screen comes first, and onActivityResult continues into the storage
				// permission step.
				case 1:  // Ringtone
					if (ringtoneEnabled) {
						if (canWriteSettings()) {
							requestStoragePermission(1, daysPosition);
						} else {
							requestWriteSettingsPermission(1, daysPosition);
						}
					}
					break;
				case 2:  // Notification sound
					if (notificationEnabled) {
						if (canWriteSettings()) {
							requestStoragePermission(2, daysPosition);
						} else {
							requestWriteSettingsPermission(2, daysPosition);
						}
					}
					break;
				case 3:  // Alarm sound
					if (alarmEnabled) {
						if (canWriteSettings()) {
							requestStoragePermission(3, daysPosition);
						} else {
							requestWriteSettingsPermission(3, daysPosition);
						}
					}
					break;
				case 4:  // Share
					if (shareEnabled) {
						Intent intent = null;
						if (playlist != null) {
							// A missing item or playlist ends with a toast and no share intent.
							AudioItem shareItem = playlist.getItem(daysPosition);
							if (shareItem != null) {
								String msg = buildTrackLabel(shareItem);
								if (msg.length() == 0) {
									msg = AppUtils.getAppName(Podcast24828.this, fallbackIndex);
									msg = getString(R.string.listening_to, msg);
								}
								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, msg);
							} else {
								Toast.makeText(Podcast24828.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(Podcast24828.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
						if (intent != null) {
							startActivity(intent);
						}
					}
					break;
				// Only records the item; showing dialog 3 triggers onPrepareDialog, which starts
				// the fetch.
				case 6:  // Get track info
					if (playlist != null) {
						AudioItem itemBg = playlist.getItem(daysPosition);
						if (itemBg != null) {
							pendingItem = itemBg;
							showDialog(3);
						}
					}
					break;
				// Applies only to remote items that are not live streams. A fresh request code
				// keeps this PendingIntent from matching an earlier one and reusing its extras;
				// with the cache service unbound, the same download request goes out as a DOWNLOAD
				// intent instead.
				case 11:  // Download & play
					if (playlist != null) {
						AudioItem selectedItem = playlist.getItem(daysPosition);
						if (selectedItem != null && selectedItem.isRemote() && !selectedItem.type.isLiveStream()) {
							int requestCode = RequestCodes.next();
							PendingIntent autoPlayIntent = createPlayPendingIntent(this, playlist, daysPosition, selectedItem.title, requestCode);
							if (autoPlayIntent != null) {
								if (cacheService != null) {
									cacheService.startDownloadWithAutoplay(selectedItem.uri, false, true, autoPlayIntent);
								} else {
									Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", selectedItem.uri);
									intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", true);
									intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY_INTENT", autoPlayIntent);
									startService(intent);
								}
								Analytics.logEvent("Podcast", "Play", "Podcast24828");
							} else {
								Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							}
						}
					}
					break;
				// Same item checks as download-and-play, but with no autoplay intent.
				case 12:  // Download only
					if (playlist != null) {
						AudioItem selectedItem = playlist.getItem(daysPosition);
						if (selectedItem != null && selectedItem.isRemote() && !selectedItem.type.isLiveStream()) {
							if (cacheService != null) {
								cacheService.startDownload(selectedItem.uri, false);
							} else {
								Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", selectedItem.uri);
								intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", false);
								startService(intent);
							}
						}
					}
					break;
				// Cancelling needs a bound cache service; there is no intent fallback here.
				case 13:  // Cancel download
					if (playlist != null && cacheService != null) {
						AudioItem selectedItem = playlist.getItem(daysPosition);
						if (selectedItem != null) {
							cacheService.cancelDownload(selectedItem.uri);
						}
					}
					break;
				// Streaming and playing both go through playTrack, which lets the service decide
				// how to reach the audio.
				case 14:  // Stream
				case 15:  // Play
					playTrack(daysPosition);
					Analytics.logEvent("Podcast", "Play", "Podcast24828");
					break;
				// Pause and stop act only when this row is the current index of the playlist the
				// service holds.
				case 16:  // Pause
					if (audioService != null && playlist != null) {
						if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(daysPosition)) {
							audioService.playerType = 2;
							audioService.setActive(true);
							Intent action = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
							startService(action);
						}
					}
					break;
				case 17:  // Stop
					if (audioService != null && playlist != null) {
						if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(daysPosition)) {
							audioService.playerType = 2;
							audioService.setActive(true);
							Intent action = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
							startService(action);
						}
					}
					break;
				// For the current row, the player seeks to 0 and the saved progress is zeroed; for
				// another row only the saved progress is zeroed, and without a cache service
				// nothing changed, so the list is not redrawn.
				case 18:  // Rewind
					if (audioService != null && playlist != null) {
						boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(daysPosition);
						if (isCurrent) {
							audioService.playerType = 2;
							audioService.setActive(true);
						
							// Update the AudioService
							audioService.seekTo(0);
							
							// Update the cache
							if (cacheService != null) {
								cacheService.setProgress(playlist.getUri(daysPosition), 0);
							}
						} else {
							valid = false;
							if (cacheService != null) {
								cacheService.setProgress(playlist.getUri(daysPosition), 0);
								valid = true;
							}
						}
						if (valid) {
							PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;
				// Deletes through the bound cache service, or with a DELETE intent when it is not
				// bound.
				case 19:  // Delete from cache
					if (playlist != null) {
						AudioItem selectedItem = playlist.getItem(daysPosition);
						if (selectedItem != null) {
							if (cacheService != null) {
								cacheService.deleteItem(selectedItem.uri);
							} else {
								Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", selectedItem.uri);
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

	/**
	 * Returning to a stopped activity checks the playlist manager's status: EXPANDED starts a
	 * fresh expand and SAVED reloads the saved file with a one-day max age, while other statuses
	 * do nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();

		if (playlistExpandable) {
			AdLoader.reset();
            PlaylistStatus status = Podcast24828_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				refreshPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(24 * 60 * 60 * 1000);
			}
		}
	}

	/**
	 * Binds both services and registers the receivers; each step checks its flag or null field, so
	 * it never binds or registers twice before onStop undoes it.
	 */
	@Override
	public void onStart() {
		super.onStart();

		playerType = PodcastPreferences.getPlayMode(this);
	
		// The audio service is only bound here, not started; a play command started later through
		// playTrack or the buttons keeps it running past unbinding.
		if (!serviceBound) {
			if (!serviceStarting) {
				serviceStarting = true;
				Intent playIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.START", null, this, AudioService.class);
				playIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
				bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
			}
		}
		
		// The cache service is both started and bound; when it is already bound, the cache files
		// are selected and merged again instead.
		if (!cacheBound) {
			if (!cacheBindRequested) {
				cacheBindRequested = true;
				Intent cacheIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
				startService(cacheIntent);
				bindService(cacheIntent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
			}
		} else if (cacheService != null) {
			cacheService.selectCache("audio_cache.dat");
			cacheService.loadAndMerge("Podcast24828_cache.dat");
		}

		// All four receivers go through LocalBroadcastManager, so only broadcasts sent within this
		// app's process reach them.
		if (audioCacheReceiver == null) {
			IntentFilter filter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ALREADY_IN_CACHE");
			filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DELETED");
			filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.LOADED");
			filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.CANCELLED");
			filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioCacheReceiver = new AudioCacheServiceReceiver();
			if (audioCacheReceiver != null) {
				localBroadcastManager.registerReceiver(audioCacheReceiver, filter);
			}
		}

		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.STATE_CHANGED");
			filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.POSITION_CHANGED");
			filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.TRACK_CHANGED");
			filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}

		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.RINGTONE_SET");
			filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}

		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24828.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24828.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24828.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24828.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24828.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				localBroadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	/**
	 * Undoes onStart: saves an expandable playlist unless the manager is already saving or
	 * expanding, cancels the sync task, unbinds both services, detaches the cache from the
	 * adapter, unregisters all four receivers and drops cached views.
	 */
	@Override
	public void onStop() {
		super.onStop();
		
        if (playlistExpandable && !Podcast24828_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
		
		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}
				
		if (serviceBound) {
			unbindService(audioConnection);
			serviceBound = false;
			serviceStarting = false;
		}
		
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		if (adapter != null) {
			adapter.setCache((CacheSnapshot) null);
		}

		// Called before cacheService is set to null, so the still-bound service can be passed.
		AudioCacheService.requestSaveCache(this, cacheService);
		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
			cacheBindRequested = false;
			cacheService = null;
		}

		if (audioCacheReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioCacheReceiver);
			audioCacheReceiver = null;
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
		
		// The cached views are cleared so later lookups find them again.
		titleView = null;
		seekBar = null;

		stopProgressMenu();
	}

	/**
	 * Cancels any running track-info fetch and drops the item and service references before the
	 * superclass tears the activity down.
	 */
	@Override
	public void onDestroy() {
		if (pendingTask != null) {
			pendingTask.cancel(true);
			pendingTask = null;
		}
		pendingItem = null;
		audioService = null;
		super.onDestroy();
	}
	
	/**
	 * Saves the scroll position on every pause, so coming back or recreating scrolls to the same
	 * row.
	 */
	@Override
	public void onPause() {
		super.onPause();
	
		saveListPosition();
	
		configChanging = false;
	}

	/**
	 * Collapses the refresh action view and clears progressRunning so a later menu rebuild does
	 * not start the spinner again.
	 */
	private void stopProgressMenu() {
		if (refreshItem != null) {
			MenuItemCompat.collapseActionView(refreshItem);
		}
		progressRunning = false;
	}

	/**
	 * Expands the refresh item's action view when the item exists; otherwise it only records
	 * progressRunning so onCreateOptionsMenu starts it later.
	 */
	private void startProgressMenu() {
		if (refreshItem != null) {
			MenuItemCompat.expandActionView(refreshItem);
			progressRunning = false;
		} else {
			progressRunning = true;
		}
	}

	/**
	 * The playlist goes through the manager's static current-playlist slot, not the intent, so
	 * setCurrentPlaylist must come before startService.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24828.PlaylistManager.action.SAVE", null, this, Podcast24828_PlaylistManager.class);
		intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME", "Podcast24828_playlist.json");
		Podcast24828_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Publishes a playlist built without fromResources that carries the path, source, modes and
	 * item class, then asks the manager to expand from the four resource arrays and save
	 * afterwards; the result comes back as PLAYLIST_EXPANDED or ERROR.
	 */
	private void refreshPlaylist() {
        Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24828.PlaylistManager.action.EXPAND", null, getApplicationContext(), Podcast24828_PlaylistManager.class);
        Playlist.PlaylistExpander pfb = new Playlist.PlaylistExpander(this);
        pfb.path = "Podcast24828/podcast_playlist_407387_214224_24828";
        pfb.source = Playlist.PlaylistSource.MANUAL;
        pfb.shuffleMode = getShuffleMode();
        pfb.repeatMode = Playlist.RepeatMode.OFF;
        pfb.itemClassName = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24828_Episode";
        Podcast24828_PlaylistManager.setCurrentPlaylist(pfb.build());
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast24828_track_files);
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast24828_track_titles);
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast24828_track_descriptions);
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast24828_track_types);
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME", "Podcast24828_playlist.json");
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        startProgressMenu();
	}

    /**
     * Asks the manager to load the saved JSON file with the given max age; PLAYLIST_NOT_LOADED in
     * reply falls back to refreshPlaylist.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24828.PlaylistManager.action.LOAD", null, this, Podcast24828_PlaylistManager.class);
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME", "Podcast24828_playlist.json");
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Both buttons share one listener, which tells them apart by its which argument; dismissing by
     * back or outside touch goes to the cancel listener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, listener)
            .setNegativeButton(android.R.string.cancel, listener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }

    /**
     * Builds title, then album, artist and date in parentheses with missing parts left out, then
     * the uri, and wraps the result in the listening-to string. Example: title Grace with artist
     * Choir, a date and no album gives Grace (Choir, formatted date) followed by the uri. A
     * title-less item uses only its uri, and a null item wraps an empty string.
     */
    private String buildTrackLabel(AudioItem audioItem) {
        String title = "";
        if (audioItem != null) {
            title = audioItem.title;
            if (title != null && title.length() > 0) {
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.date;
                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveYear = year != null && year.length() > 0;
                if (haveAlbum || haveArtist || haveYear) {
                    title = title + " (";
                    if (haveAlbum) {
                        title = title + album;
                        if (haveArtist) {
                            title = title + ", " + artist;
                        }
                        if (haveYear) {
                            Date date = DateParser.parse(year);
                            // Dates are shown as an abbreviated date with no time.
                            title = title + ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else {
                        if (haveArtist) {
                            title = title + artist;
                            if (haveYear) {
                                Date date = DateParser.parse(year);
                                title = title + ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                            }
                        } else {
                            if (haveYear) {
                                Date date = DateParser.parse(year);
                                title = title + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                            }
                        }
                    }
                    title = title + ")";
                }
                title += " " + audioItem.uri;
            } else {
                title = "";
                String filename = audioItem.uri;
                if (filename != null && filename.length() > 0) {
                    title = audioItem.uri;
                }
            }
        }
        title = getString(R.string.listening_to, title);
        return title;
    }

    /**
     * Stores the first fully visible row, or 0 when no row is fully visible, in this activity's
     * private preferences, plus the playback state name and current index when a playlist exists;
     * commit writes synchronously.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int pos = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (pos == -1) {
                pos = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", pos);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

	/**
	 * Negative indexes are ignored. The playlist goes through the manager's static slot, and the
	 * episode screen opens through IntentLauncher after the interstitial step, with CLEAR_TOP so
	 * an existing episode screen is reused.
	 */
	@Override
	public final void onItemClick(int index) {
        if (index < 0) {
            return;
        }
		// Open the episode activity
		Intent intent = new Intent(this, Podcast24828_Episode.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("TRACK_INDEX", index);
		Podcast24828_PlaylistManager.setCurrentPlaylist(playlist);
		AdLoader.showInterstitial(this, new IntentLauncher(this, intent));
	}

	/**
	 * Group ids here match the cases in onContextItemSelected, and the item id carries the row.
	 * Without a bound cache service only share can appear. Remote rows not yet cached choose
	 * entries from cache status and the service; other rows choose them from the playlist's
	 * playback state.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int index) {
		if (playlist != null && playlist.isValidIndex(index)) {
			AudioItem menuItem = playlist.getItem(index);
			if (menuItem != null) {
				menu.setHeaderTitle(menuItem.title);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (cacheService != null) {
				boolean isCurrent;
				if (menuItem != null && menuItem.isRemote() && !menuItem.isLocalFile() && !cacheService.isCached(menuItem.uri)) {
					if (showDownloadOptions) {
						String fromUri = menuItem.uri;
						// Can download only if not already downloaded
						CacheItem.CacheStatus state = cacheService.getStatus(fromUri);
						// Download is offered unless the item is queued, downloading, downloaded
						// or playing, and download-and-play is also withheld while it streams.
						boolean canDownload = state != CacheItem.CacheStatus.QUEUED && state != CacheItem.CacheStatus.DOWNLOADING
							&& state != CacheItem.CacheStatus.DOWNLOADED && state != CacheItem.CacheStatus.PLAYING;

						if (canDownload) {  // Not completely downloaded
							if (cacheService.getStatus(menuItem.uri) != CacheItem.CacheStatus.STREAMING) {
								menu.add(11, index, 0, R.string.audio_context_menu_download_and_play);
							}
							menu.add(12, index, 0, R.string.audio_context_menu_download);
						}
					}
					String fromUri = menuItem.uri;
					boolean canCancel = cacheService.getStatus(fromUri) == CacheItem.CacheStatus.DOWNLOADING;
					if (canCancel) {
						menu.add(13, index, 0, R.string.audio_context_menu_cancel_download);
					}

					CacheItem.CacheStatus state = cacheService.getStatus(fromUri);
					// Stream is offered unless the item is streaming, downloading, downloaded or
					// playing.
					boolean canStream = state != CacheItem.CacheStatus.STREAMING && state != CacheItem.CacheStatus.DOWNLOADING
						&& state != CacheItem.CacheStatus.DOWNLOADED && state != CacheItem.CacheStatus.PLAYING;
					if (canStream) {  // Not completely downloaded
						menu.add(14, index, 0, R.string.audio_context_menu_stream);
					}

					isCurrent = (audioService != null && playlist.isSamePlaylist(audioService.getPlaylist())) && playlist.isCurrentIndex(index);
					if (isCurrent && audioService.isPlaying()) {
						menu.add(16, index, 0, R.string.audio_context_menu_pause);
					}
					// Stop needs the current row to be playing or paused, and rewind further needs
					// a position above 0; other rows get rewind only when the cache holds progress
					// above 0.
					if (isCurrent && (audioService.isPlaying() || audioService.isPaused())) {
						menu.add(17, index, 0, R.string.audio_context_menu_stop);
						if (audioService != null && audioService.getPosition() > 0) {
							menu.add(18, index, 0, R.string.audio_context_menu_rewind);
						}
					} else if (cacheService.getProgress(menuItem.uri) > 0) {
						menu.add(18, index, 0, R.string.audio_context_menu_rewind);
					}
				} else {
					isCurrent = (audioService != null && playlist.isSamePlaylist(audioService.getPlaylist())) && playlist.isCurrentIndex(index);
					AudioService.PlaybackState state = playlist.playbackState;
					// Play is hidden only for the current row while it plays; pause needs playing
					// or preparing, and stop any state but stopped.
					if (!(isCurrent && state == AudioService.PlaybackState.Playing)) {
						menu.add(15, index, 0, R.string.audio_context_menu_play);
					}
					if (isCurrent) {
						if (state == AudioService.PlaybackState.Playing || state == AudioService.PlaybackState.Preparing) {
							menu.add(16, index, 0, R.string.audio_context_menu_pause);
						}
						if (state != AudioService.PlaybackState.Stopped) {
							menu.add(17, index, 0, R.string.audio_context_menu_stop);
						}
						if (audioService != null && audioService.getPosition() > 0) {
							menu.add(18, index, 0, R.string.audio_context_menu_rewind);
						}
					} else if (cacheService.getProgress(menuItem.uri) > 0) {
						menu.add(18, index, 0, R.string.audio_context_menu_rewind);
					}
					if (menuItem != null && cacheService.isCached(menuItem.uri)) {
						menu.add(19, index, 0, R.string.audio_context_menu_delete);
					}
				}
			}
			if (shareEnabled) {
				menu.add(4, index, 0, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * Wraps createPlayIntent in a service PendingIntent with flags 0; callers pass distinct
	 * request codes so separate tracks do not match an existing PendingIntent and reuse its
	 * extras.
	 */
	static PendingIntent createPlayPendingIntent(Context context, Playlist playingPlaylist, int playingIndex, String playingTitle, int requestCode) {
		Intent intent = createPlayIntent(context, playingPlaylist, playingIndex, playingTitle);
		return PendingIntent.getService(context, requestCode, intent, 0);
	}

	/**
	 * Carries the row index, the player type, the playlist id when there is a playlist, the
	 * manager's action prefix, an optional non-empty title and a PendingIntent that asks the
	 * manager to load the saved playlist file.
	 */
	private static Intent createPlayIntent(Context context, Playlist playingPlaylist, int playingIndex, String playingTitle) {
		Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PLAY", null, context, AudioService.class);
		intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", playingIndex);
		intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
        if (playingPlaylist != null) {
            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYLIST_ID", playingPlaylist.id);
        }
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYLIST_MANAGER_PREFIX", Podcast24828_PlaylistManager.getActionPrefix());
        if (playingTitle != null && !playingTitle.isEmpty()) {
            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TITLE", playingTitle);
        }
        Intent loadIntent = Podcast24828_PlaylistManager.createLoadIntent(context, "Podcast24828_playlist.json");
        PendingIntent loadPendingIntent = PendingIntent.getService(context, RequestCodes.next(), loadIntent, 0);
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);
        return intent;
    }

    /**
     * Creates the adapter on first use, otherwise swaps in the playlist and any cache, restores
     * the saved scroll position, then handles pending auto-play when a playlist and service are
     * both present.
     */
    private void updateAdapter() {
        if (recyclerView == null) {
            return;
        }
        RecyclerView.Adapter tempAdapter = recyclerView.getAdapter();
        if (tempAdapter == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, cacheService, R.layout.podcast_list_row_podcast24828));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) tempAdapter;
            if (adapter != null) {
                adapter.setPlaylist(playlist);
                if (cacheService != null) {
                    adapter.setCache(cacheService);
                }
            }
        }
        restoreListPosition();
        if (playlist != null && audioService != null) {
            boolean isCurrentPlaylist = false;
            if (pendingAutoPlayTrack >= 0) {
                isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // Auto-play goes ahead only when the service is stopped, or paused on a different
                // playlist, so a track paused in this playlist is not restarted; the request is
                // cleared either way.
                boolean isPlaying = playlist != null && (audioService.isStopped() || (audioService.isPaused() && !isCurrentPlaylist));
                if (isPlaying) {
                    playTrack(pendingAutoPlayTrack);
                }
                pendingAutoPlayTrack = -1;
                autoPlayFirst = false;
            } else if (autoPlayFirst) {
                isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                boolean isPlaying = playlist != null && (audioService.isStopped() || (audioService.isPaused() && !isCurrentPlaylist));
                if (isPlaying) {
                    playTrack(0);
                }
                autoPlayFirst = false;
            }
        }
    }

    /**
     * Applies the mode to the service and the playlist, stores its name under REPEAT_MODE in a
     * named preferences file, and shows message only when non-empty, so menu choices, which pass
     * null, stay silent.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences prefs = getSharedPreferences("uk.dralarix.gospel.sermons.christian.podcasts.SoundBoardActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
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
     * Supplies the shuffle mode every playlist built or adopted here receives; the local starts as
     * SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else {
                if (audioService != null) {
                    mode = audioService.getShuffleMode();
                } else {
                    mode = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }

        return mode;
    }

    /**
     * Scrolls to the row stored by saveListPosition, or to 0 if nothing was saved.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int pos = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(pos);
            }
        }
    }

    /**
     * Code 50 returns from the write-settings screen; the permission is rechecked directly rather
     * than trusting resultCode, and when granted the stored request moves on to the storage
     * permission step, otherwise it is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    requestStoragePermission(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * Before M there is no separate grant to check, so the answer is true.
     */
    private boolean canWriteSettings() {
        boolean grantedWrite = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            grantedWrite = android.provider.Settings.System.canWrite(this);
        }

        return grantedWrite;
    }

    /**
     * Codes 1 to 3 are ringtone, notification and alarm, and the row comes from pendingTrackIndex;
     * the pending values are cleared in every case, including denial and unknown codes.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Marks that a configuration change is retaining state; onPause resets the flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * A missing TelephonyManager counts as telephony present; only PHONE_TYPE_NONE gives false.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    // Hands a newly loaded playlist to the audio service, keeping the current track and state
    private void transferPlaybackState(Playlist newPlaylist) {
        // When the service's playlist does not match the activity's, the new playlist must be the
        // same playlist as the service's, or the method returns without touching the service. The
        // current index is then found again: if it is -1 or now points at another item, the
        // playing item is looked up by identity, then by uri. Example: an item at index 3 that
        // moves to 5 after expansion no longer matches at 3, indexOf finds 5, and 5 becomes
        // current.
        if (audioService != null && newPlaylist != null) {
            Playlist playlistService = audioService.getPlaylist();
            if (playlistService != null) {
                Playlist.prepare();
                if (!playlistService.matches(playlist)) {
                    if (!playlistService.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int currentIndex = playlistService.getCurrentIndex();
                    if (currentIndex == -1 || !AudioItem.areSame(newPlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
                        // The indices have changed
                        AudioItem playingItem = audioService.getCurrentItem();
                        if (playingItem != null) {
                            currentIndex = newPlaylist.indexOf(playingItem);
                            if (currentIndex == -1) {
                                currentIndex = newPlaylist.indexOfUri(playingItem.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                // The service's state is copied whenever it holds a playlist.
                newPlaylist.playbackState = audioService.getState();
            }
            // Also reached when the service held no playlist, which then simply receives the new
            // one.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 2;
        }
    }

    /**
     * STATUS_CHANGE redraws rows, DELETED toasts only for a uri in this playlist, LOADED for
     * either of this activity's cache files runs a new sync task and redraws, and ERROR toasts a
     * non-empty message.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                    "uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (playlist != null) {
                        playlist.indexOfUri(fromUri);
                    }
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DELETED".equals(action)) {
                String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (playlist != null) {
                        int index = playlist.indexOfUri(fromUri);
                        if (index != -1) {
                            Toast.makeText(Podcast24828.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                        }
                    }
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FILENAME");
                if (filename != null && (filename.equals("audio_cache.dat") || filename.equals("Podcast24828_cache.dat"))) {
                    cacheTask = new CacheSyncTask();
                    if (cacheTask != null) {
                        cacheTask.execute();
                    }
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.CANCELLED".equals(action)) {
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.ERROR_MESSAGE");
                if (message != null && message.length() > 0) {
                    Toast.makeText(Podcast24828.this, message, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Every broadcast is ignored unless the service holds this playlist. STATE_CHANGED redraws
     * rows, POSITION_CHANGED moves the seek bar and time text when a seek bar exists, and ERROR
     * puts the message in the title view.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            boolean isCurrentPlaylist = isCurrentPlaylistPlaying();
            if (!isCurrentPlaylist) {
                return;
            }

            if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.STATE_CHANGED".equals(action)) {
                String stateStr = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.STATE");
				int newPlayerType = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 0);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.ERROR".equals(action)) {
                String errorMsg = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.ERROR_MESSAGE");
                if (errorMsg != null) {
                    setStatusText(errorMsg);
                }
            }
        }
    }

    /**
     * True when the service is bound and holds this playlist, whatever its playback state.
     */
    private boolean isCurrentPlaylistPlaying() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * LOADED and EXPANDED both adopt the manager's current playlist, reset repeat to OFF, apply
     * the shuffle mode, hand over playback state and redraw; LOADED also saves the playlist back
     * and EXPANDED stops the spinner. NOT_LOADED starts an expand, and ERROR stops the spinner
     * only for ERROR_EXPANDING.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24828.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean refreshAudioService = true;
                // Decided against the old playlist before it is replaced: the service is updated
                // only when it is bound and holds no playlist or this same one.
                if (audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist))) {
                    refreshAudioService = false;
                }
                Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Podcast24828_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = mode;
                    playlist.shuffleMode = shuffleMode;
                    transferPlaybackState(playlist);
                    updateAdapter();
                    savePlaylist();
                    if (refreshAudioService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24828.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                refreshPlaylist();
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24828.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean refreshAudioService = true;
                if (audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist))) {
                    refreshAudioService = false;
                }
                Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Podcast24828_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = mode;
                    playlist.shuffleMode = shuffleMode;
                    transferPlaybackState(playlist);
                    updateAdapter();
                    if (refreshAudioService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
                stopProgressMenu();
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24828.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24828.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusText = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.STATUS");
                PlaylistStatus status = null;
                if (statusText != null) {
                    // A status string that is not a PlaylistStatus name makes valueOf throw
                    // IllegalArgumentException.
                    status = PlaylistStatus.valueOf(statusText);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopProgressMenu();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Walks the playlist off the UI thread and brings cache entries into line with the files on
     * disk and the player, returning whether anything changed so onPostExecute redraws only when
     * needed.
     */
    final class CacheSyncTask extends AsyncTask {
        public CacheSyncTask() {
        }

        @Override
        protected Object doInBackground(Object[] params) {
            AudioCacheService cacheService = Podcast24828.this.cacheService;
            boolean changed = false;

            if (playlist != null && cacheService != null) {
                // With external storage unavailable, every cached file counts as missing.
                boolean useExternal = StorageUtils.isExternalStorageAvailable();
                boolean storageLimit = StorageUtils.isDownloadAllowed();

                if (audioService != null) {
                    boolean currentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    // When the service holds another playlist, rows are compared with
                    // AudioItem.empty() and currentPlaylist is false, so the status stamping
                    // further down is skipped.
                    AudioItem item = currentPlaylist ? audioService.getCurrentItem() : AudioItem.empty();
                    int length = playlist.size();
                    // isCancelled is checked before each row, so the cancel in onStop ends the
                    // walk early.
                    for (int i = 0; i < length && !isCancelled(); i++) {
                        AudioItem audioItem = playlist.getItem(i);
                        if (audioItem != null) {
                            String fromUri = audioItem.uri;
                            boolean isCurrentItemPlaying = audioItem.isSameAs(item);

                            if (cacheService.isCached(fromUri)) {
                                CacheItem cacheItem = cacheService.getItem(fromUri);
                                // An available entry whose file is gone becomes unavailable; an
                                // unavailable DOWNLOADED entry becomes available again if its file
                                // exists, otherwise its status is reset to NONE.
                                if (cacheItem.available) {
                                    boolean assetValid = useExternal && cachedFileExists(cacheItem.fileName);
                                    if (!assetValid) {
                                        cacheService.setAvailable(fromUri, false);
                                        changed = true;
                                    }
                                } else {
                                    // Check whether the file still exists
                                    if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                        boolean fileValid = useExternal && cachedFileExists(cacheItem.fileName);
                                        if (fileValid) {
                                            cacheService.setAvailable(fromUri, true);
                                        } else {
                                            cacheService.setStatus(fromUri, CacheItem.CacheStatus.NONE);
                                        }
                                        changed = true;
                                    }
                                }

                                CacheItem.CacheStatus state = cacheItem.status;
                                // Queued downloads restart only when downloads are allowed and the
                                // item is remote and not live; PLAYING or STREAMING left on a row
                                // that is no longer current is reset to STOPPED.
                                if (storageLimit && state == CacheItem.CacheStatus.QUEUED) {
                                    if (audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                                        cacheService.startDownload(audioItem.uri, false);
                                    }
                                } else if (state == CacheItem.CacheStatus.PLAYING || state == CacheItem.CacheStatus.STREAMING) {
                                    if (!currentPlaylist || !isCurrentItemPlaying) {
                                        // Playlist or audio item has changed, so reset
                                        cacheService.setStatus(fromUri, CacheItem.CacheStatus.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // The current item is stamped STREAMING, PLAYING or PAUSED from the
                            // service's state; a stopped service leaves its status alone.
                            if (currentPlaylist && isCurrentItemPlaying) {
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        cacheService.setStatus(fromUri, CacheItem.CacheStatus.STREAMING);
                                        changed = true;
                                    } else {
                                        cacheService.setStatus(fromUri, CacheItem.CacheStatus.PLAYING);
                                        changed = true;
                                    }
                                } else if (audioService.isPaused()) {
                                    cacheService.setStatus(fromUri, CacheItem.CacheStatus.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the audio service only the file availability check runs.
                    int length = playlist.size();
                    for (int i = 0; i < length && !isCancelled(); i++) {
                        AudioItem audioItem = playlist.getItem(i);
                        if (audioItem != null) {
                            String fromUri = audioItem.uri;
                            if (cacheService.isCached(fromUri)) {
                                CacheItem cacheItem = cacheService.getItem(fromUri);
                                boolean needsRefreshing = false;
                                if (cacheItem.available) {
                                    boolean assetValid = useExternal && cachedFileExists(cacheItem.fileName);
                                    if (!assetValid) {
                                        cacheService.setAvailable(fromUri, false);
                                        needsRefreshing = true;
                                    }
                                } else {
                                    // Check whether the file still exists
                                    if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                        needsRefreshing = true;
                                        boolean fileValid = useExternal && cachedFileExists(cacheItem.fileName);
                                        if (fileValid) {
                                            cacheService.setAvailable(fromUri, true);
                                        } else {
                                            cacheService.setStatus(fromUri, CacheItem.CacheStatus.NONE);
                                        }
                                    }
                                }
                                if (needsRefreshing) {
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
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Object result) {
            // Unboxes the Boolean from doInBackground; a cancelled task or no change leaves the
            // list as it is.
            boolean changed = (Boolean) result;
            if (!isCancelled() && changed) {
                if (recyclerView != null) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }
}
