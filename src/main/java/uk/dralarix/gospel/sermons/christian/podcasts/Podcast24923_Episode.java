/*
 * Shows one podcast episode from the shared playlist and lets the user play, pause, stop, rewind,
 * seek, stream, download, cancel, delete and share it. Playback runs through a bound AudioService
 * and downloads through a bound AudioCacheService. Both are bound in onStart and released in
 * onStop, and startService intents stand in for calls when the cache service is not yet bound.
 * trackIndex picks the shown item, and most UI updates compare it with the service's playlist and
 * track index to decide whether live service state or progress stored in the cache applies. Three
 * local broadcast receivers, registered in onStart, feed state, position, track, download and
 * cache changes into the status text, seek bar, play/pause buttons and menu items.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Date;

public class Podcast24923_Episode extends AndromoActivity {
	/**
	 * Index of this activity among the app's activities, looked up by class name in onCreate while
	 * it is still -1, and used in the analytics category of showTrack.
	 */
	int podcastId = -1;
	/**
	 * Playlist the shown episode belongs to. It is taken from Podcast24923_PlaylistManager, or
	 * replaced by the service's own playlist object in audioConnection when the two match.
	 */
	private Playlist playlist;
	/**
	 * Index of the shown item in playlist, or -1 when nothing is shown. It is set only in
	 * showTrack, and only after getItem returned an item for it, apart from the restore from the
	 * saved state in onCreate.
	 */
	private int trackIndex = -1;

	private LocalBroadcastManager broadcastManager;
	private AudioService audioService;
	/**
	 * True between onServiceConnected and onStop or onServiceDisconnected, so onStop unbinds only
	 * a connection that was made.
	 */
	private boolean audioBound;
	/**
	 * Set before bindService and cleared only in onStop, so a second onStart before the connection
	 * arrives does not bind again.
	 */
	private boolean audioBindPending;
	private AudioServiceReceiver audioReceiver;
	private FileDownloaderReceiver downloaderReceiver;

	private AudioCacheService audioCacheService;
	/**
	 * Same bound and pending pair as for the audio service, guarding the cache service binding in
	 * onStart and onStop.
	 */
	private boolean cacheBound;
	private boolean cacheBindPending;
	private AudioCacheServiceReceiver cacheReceiver;

	/**
	 * Options menu items kept from onCreateOptionsMenu, so updateGotoItem and updateCacheMenuItems
	 * can toggle them without a Menu reference. They stay null until the menu has been created,
	 * and each toggle checks for that.
	 */
	private MenuItem gotoCurrentItem;
	private MenuItem downloadItem;
	private MenuItem cancelDownloadItem;
	private MenuItem deleteItem;

	/**
	 * Cached view lookups that stay null until first found; statusText and seekBar are cleared in
	 * onStop and looked up again later.
	 */
	private TextView statusText;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private View buttonsView;
	private TextView currentTimeText;
	private TextView totalTimeText;
	private SeekBar seekBar;
	private ProgressBar downloadProgress;
	/**
	 * Toggled by the blinker on each tick, so the current time alternates between visible and
	 * invisible while playback is paused.
	 */
	private boolean timeVisible;

	/**
	 * Static, so the setting is shared by every instance of this activity; download and delete
	 * options are offered only while it is true.
	 */
	private static boolean allowDownload = true;
	private static AndromoActivity.AdGate adHelper = new AndromoActivity.AdGate();

	private int headerColor;
	private boolean showShare = true;
	/**
	 * Starting play mode, overwritten in each onStart from PodcastPreferences; it decides whether
	 * an uncached remote episode is streamed or downloaded first.
	 */
	private PlayMode playerType = PlayMode.STREAM;

	/**
	 * Runs the delayed status restore after a cached file is deleted.
	 */
	private final Handler handler = new Handler();
	private int tintColor = 0xdfffffff;

	/**
	 * Inflates the controls stub, wires the buttons, resolves the podcast index and the track to
	 * show, then loads the banner and applies the tint. The playlist itself is fetched in onStart,
	 * which runs after this.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setActivityTitle(R.string.Podcast24923_activity_title);

		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.episode_controls);
			// -1 is View.NO_ID, so the inflated controls keep the id of their own layout root
			// instead of taking the stub's id.
			stub.setInflatedId(-1);
			if (stub.inflate() == null) {
				stub.setVisibility(View.GONE);
			}
		}
		// The null checks let the view lookups run only once, because updatePlayButtons also fills
		// these fields lazily.
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(playListener);
			// The play, pause and buttons views open the same context menu, which
			// onCreateContextMenu fills according to cache and playback state.
			registerForContextMenu(playButton);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(pauseListener);
			registerForContextMenu(pauseButton);
		}
		if (buttonsView == null) {
			buttonsView = findViewById(R.id.buttons);
		}
		if (buttonsView != null) {
			registerForContextMenu(buttonsView);
		}

		if (this.podcastId == -1) {
			this.podcastId = AppUtils.getActivityIndex(this, "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24923");
		}


		// Restores the index that onSaveInstanceState stored under "Track"; -1 means no track was
		// shown.
		if (savedInstanceState != null) {
			trackIndex = savedInstanceState.getInt("Track");
			if (playlist != null && trackIndex != -1)
				showTrack(trackIndex);
		}

		// Falls back to the TRACK_INDEX extra of the launching intent when no track was restored.
		// showTrack ignores -1 because getItem then yields no item.
		if (playlist != null && trackIndex == -1) {
			Intent intent = getIntent();
			if (intent != null) {
				int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
				this.playlist = Podcast24923_PlaylistManager.getCurrentPlaylist();
				showTrack(trackIndex);
			}
		}

		LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdLoader.loadBanner(this, adLayout);

		// Hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		// -1 makes applyTint take the text colour of the toolbar theme instead of an explicit
		// tint.
		applyTint(-1);
	}

	/**
	 * Fetches the playlist and shows a track, reads the play mode, binds both services, registers
	 * the three receivers and syncs the seek bar and buttons. Each bind and registration is
	 * guarded, so repeated starts without a stop add nothing twice.
	 */
	@Override
	public void onStart() {
		super.onStart();
		if (playlist == null) {
			playlist = Podcast24923_PlaylistManager.getCurrentPlaylist();
		}
		if (playlist != null) {
			// A track index that is already known wins over the intent extra. This keeps the shown
			// episode after a restart even though the launching intent still names the first one.
			if (this.trackIndex != -1) {
				showTrack(this.trackIndex);
			} else {
				Intent intent = getIntent();
				if (intent != null) {
					int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
					if (trackIndex != -1) {
						showTrack(trackIndex);
					}
				}
			}
		}
		// Read on every start, so a change made in PodcastPreferences applies when the user
		// returns here.
		playerType = PodcastPreferences.getPlayMode(this);

		// BIND_AUTO_CREATE creates the audio service if it is not running. The binding alone does
		// not start it, so playback later goes through startAudioService, which also calls
		// startService.
		if (!audioBound && !audioBindPending) {
			audioBindPending = true;
			Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.START", null, getApplicationContext(), AudioService.class);
			// The same player type value 2 is sent again in PLAY intents, assigned in
			// startPlayback and audioConnection, and required by the STATE_CHANGED handler before
			// it updates this screen.
			intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}

		if (!cacheBound && !cacheBindPending) {
			cacheBindPending = true;
			Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
			// The cache service is started as well as bound, so it keeps running after onStop
			// unbinds it and downloads in progress can finish.
			startService(intent);
			bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
		} else if (cacheBound && audioCacheService != null) {
			audioCacheService.selectCache("audio_cache.dat");
			audioCacheService.loadAndMerge("Podcast24923_cache.dat");
		}

		// Each receiver is created and registered only while its field is null; onStop unregisters
		// it and clears the field, so the pair stays balanced across start and stop.
		if (audioReceiver == null) {
			IntentFilter filter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.STATE_CHANGED");
			filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.POSITION_CHANGED");
			filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.TRACK_CHANGED");
			filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				broadcastManager.registerReceiver(audioReceiver, filter);
			}
		}
		if (downloaderReceiver == null) {
			IntentFilter filter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.PROGRESS");
			filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.CANCELLED");
			filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null) {
				broadcastManager.registerReceiver(downloaderReceiver, filter);
			}
		}
		if (cacheReceiver == null) {
			IntentFilter filter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ALREADY_IN_CACHE");
			filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DELETED");
			filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.CANCELLED");
			filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			cacheReceiver = new AudioCacheServiceReceiver();
			if (cacheReceiver != null) {
				broadcastManager.registerReceiver(cacheReceiver, filter);
			}
		}
		// Brings the seek bar, times and play/pause buttons in line with whatever service state is
		// already known at this point.
		refreshPlaybackUi();
	}

	public void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	/**
	 * Saves the cache, unbinds both services, unregisters the receivers and drops cached views.
	 */
	@Override
	public void onStop() {
		super.onStop();
		// Runs before the unbind below, while audioCacheService still refers to the bound service.
		AudioCacheService.requestSaveCache(this, audioCacheService);
		if (audioBound) {
			unbindService(audioConnection);
			audioBound = false;
			audioBindPending = false;
			audioService = null;
		}
		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
			cacheBindPending = false;
			audioCacheService = null;
		}
		if (audioReceiver != null) {
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		if (downloaderReceiver != null) {
			broadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if (cacheReceiver != null) {
			broadcastManager.unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}
		// Cleared so later lookups find the views again. refreshPlaybackUi looks up the seek bar
		// again on every call anyway.
		statusText = null;
		seekBar = null;
	}

	/**
	 * The track index goes into the state bundle, so onCreate can show the same episode after a
	 * rebuild.
	 */
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("Track", trackIndex);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Applies the header colour to the controls and episode header. A colour of -1 leaves them
	 * unchanged, and the tint is passed on to applyTint either way.
	 */
	@Override
	protected void applyThemeColors(int color, int tint) {
		if (color != -1) {
			headerColor = color;
			LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
			if (controls != null) {
				controls.setBackgroundColor(headerColor);
			}
			LinearLayout ep = (LinearLayout) findViewById(R.id.episode_header);
			if (ep != null)
				ep.setBackgroundColor(headerColor);
		}
		applyTint(tint);
	}

	/**
	 * Picks the tint and colours the play and pause icons and the time, status, track and date
	 * texts with it. With -1 the tint is taken from the text colour of the toolbar theme. If that
	 * theme attribute resolves to 0, tintColor keeps its previous value.
	 */
	private void applyTint(int tint) {
		if (tint == -1) {
			int themeId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
			if (themeId != 0) {
				tint = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));
				tintColor = tint;
			}
		} else {
			tintColor = tint;
		}


		ImageView playImg = (ImageView) findViewById(R.id.play);
		if (playImg != null)
			playImg.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		ImageView pauseImg = (ImageView) findViewById(R.id.pause);
		if (pauseImg != null)
			pauseImg.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		TextView tv = (TextView) findViewById(R.id.time_current);
		if (tv != null)
			tv.setTextColor(tintColor);
		tv = (TextView) findViewById(R.id.status_text);
		if (tv != null)
			tv.setTextColor(tintColor);
		tv = (TextView) findViewById(R.id.time_total);
		if (tv != null)
			tv.setTextColor(tintColor);
		tv = (TextView) findViewById(R.id.track_text);
		if (tv != null)
			tv.setTextColor(tintColor);
		tv = (TextView) findViewById(R.id.date_text);
		if (tv != null)
			tv.setTextColor(tintColor);
	}

	@Override
	protected boolean isHomeActivity() {
		return true;
	}

	/**
	 * Returns the activity class names listed in the activity_000_classes string array.
	 */
	@Override
	public String[] getActivityClasses() {
		Resources res = getResources();
		String classes[] = res.getStringArray(R.array.activity_000_classes);
		return classes;
	}

	@Override
	protected String getActivityType() {
		return "Podcast Episode";
	}

	@Override
	protected String getActivityTitle() {
		return getString(R.string.Podcast24923_activity_title);
	}

	/**
	 * Ads are shown only when the static AdGate allows them for this activity under the key
	 * "none".
	 */
	@Override
	protected boolean shouldShowAds() {
		return adHelper.isAllowed(this, "none");
	}

	@Override
	protected void setContentLayout() {

		setContentView(R.layout.audio_episode_main);
	}

	/**
	 * Inflates the episode menu and keeps the goto, download, cancel and delete items for later
	 * toggling. Share is pinned to the action bar with an icon when showShare is set, and removed
	 * otherwise.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_episode_options_menu, menu);
		gotoCurrentItem = menu.findItem(R.id.goto_current_track);
		downloadItem = menu.findItem(R.id.download);
		cancelDownloadItem = menu.findItem(R.id.cancel_download);
		deleteItem = menu.findItem(R.id.delete);
		if (showShare) {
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

		return super.createOptionsMenu(inflater, menu);
	}

	@Override
	public void loadAds() {
		super.loadAds();
		LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdLoader.loadBanner(this, adLayout);
	}

	/**
	 * Handles the options menu. Actions on the bound services are guarded by isServiceOnPlaylist
	 * or a null check. Download and delete fall back to start intents carrying the current URI
	 * when the cache service is not bound, while cancel does nothing in that case.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Intent activity;
		switch (item.getItemId()) {
			case R.id.preferences:
				activity = new Intent(this, PodcastPreferences.class);
				startActivity(activity);
				return true;
			case R.id.stop:
				// Stop is sent only when the audio service is working on this playlist, so a
				// different podcast that is playing is not stopped.
				if (isServiceOnPlaylist()) {
					activity = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.STOP", null, getApplicationContext(), AudioService.class);
					startService(activity);
				}
				return true;
			case R.id.share:
				activity = shareEpisode();
				startActivity(activity);
				return true;
			case R.id.download:
				if (audioCacheService != null) {
					audioCacheService.startDownload(this.getCurrentUri(), false);
				} else {
					activity = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					activity.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", this.getCurrentUri());
					activity.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", false);
					startService(activity);
				}
				return true;
			case R.id.cancel_download:
				if (audioCacheService != null) {
					audioCacheService.cancelDownload(this.getCurrentUri());
				}
				return true;
			case R.id.delete:
				if (audioCacheService != null) {
					audioCacheService.deleteItem(this.getCurrentUri());
				} else {
					activity = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);

					activity.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", this.getCurrentUri());
					startService(activity);
				}
				return true;
			// Jumps the screen to the playlist's current index, or shows a toast when there is no
			// current track or no playlist.
			case R.id.goto_current_track:
				String message = null;
				if (playlist != null) {
					int track = playlist.getCurrentIndex();
					if (track != -1) {
						showTrack(track);
						return true;
					} else {
						message = getString(R.string.no_current_track);
					}

				} else {
					message = getString(R.string.error_no_playlist);
				}
				Toast toast = Toast.makeText(this, message, Toast.LENGTH_LONG);
				toast.show();
				return true;
			// Rewind seeks the service to 0 and clears the stored progress of the playlist's
			// current item. The seek bar is reset only when the shown track is the one the service
			// is playing, because otherwise it shows the stored progress of a different episode.
			case R.id.rewind:
				if (isServiceOnPlaylist()) {
					audioService.seekTo(0);
					if (audioCacheService != null && playlist != null) {
						AudioItem a = playlist.getCurrentItem();
						if (a != null) {
							audioCacheService.setProgress(a.uri, 0);
						}
					}

					if (getSeekBar() != null) {
						if (isPlayingThisTrack()) {
							seekBar.setProgress(0);
							this.setCurrentTime("0:00");
						}
					}
				}
				return true;
		}

		return super.onOptionsItemSelected(item);
	}


	/**
	 * Builds a plain-text send intent of the form "title (performer, album, date) uri", leaving
	 * out empty parts and a date that cannot be parsed. For example, performer "A" with no album
	 * and a valid date gives "Title (A, <short date>) uri". With a playlist, the result replaces
	 * the activity title even when the item is missing, and text is then still empty.
	 */
	private Intent shareEpisode() {
		AudioItem a;
		String title = getTitle().toString();
		String text = "";

		if (playlist != null) {
			a = playlist.getItem(trackIndex);
			if (a != null) {
				String track = a.title;
				String performer = a.artist;
				String album = a.album;
				String dateString = a.date;
				boolean hasPerformer = performer != null && performer.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasDate = dateString != null && dateString.length() > 0;
				// A date that DateParser cannot parse adds nothing, but the parentheses stay if
				// performer or album is set.
				if (hasPerformer || hasAlbum || hasDate) {
					track += " (";
					if (hasPerformer) {
						track += performer;
						if (hasAlbum) {
							track += ", " + album;
						}
						if (hasDate) {
							Date date = DateParser.parse(dateString);
							if (date != null) {
								track += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
							}
						}
					} else if (hasAlbum) {
						track += album;
						if (hasDate) {
							Date date = DateParser.parse(dateString);
							if (date != null) {
								track += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
							}
						}
					} else if (hasDate) {
						Date date = DateParser.parse(dateString);
						if (date != null) {
							track += DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
						}
					}
					track += ")";
				}
				text = track + " " + a.uri;
			}
			title = text;
		}
		Intent shareIntent = new Intent(Intent.ACTION_SEND);
		shareIntent.setType("text/plain");
		// The listening_to string wraps the built text in the final share message.
		shareIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, title));
		return shareIntent;
	}

	/**
	 * Finishes the activity before the default back handling runs.
	 */
	public void onBackPressed() {
		this.finish();
		super.onBackPressed();
	}

	/**
	 * Handles a relaunch with a new intent. It keeps that intent for later getIntent calls, picks
	 * up the current playlist when the manager has one and shows the requested track. A missing
	 * TRACK_INDEX leaves the shown track unchanged.
	 */
	public void onNewIntent(Intent intent) {
		if (intent != null) {
			this.setIntent(intent);
			Playlist playlist = Podcast24923_PlaylistManager.getCurrentPlaylist();
			if (playlist != null) {
				this.playlist = playlist;
			}
			int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
			if (trackIndex != -1) {
				showTrack(trackIndex);
			}
		}
	}

	/**
	 * Stops the blink timer, so it no longer toggles the time view of a destroyed activity.
	 */
	public void onDestroy() {
		blinker.stop();
		super.onDestroy();

	}

	/**
	 * Puts the seek bar and the current time label back to zero, finding the seek bar again if it
	 * was cleared in onStop.
	 */
	private void resetProgress() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTime("0:00");
	}

	/**
	 * Fills the play-button context menu from the current state. Nothing but the header is added
	 * unless both the cache service and the playlist are present. Uncached remote items get
	 * download, cancel, stream, pause and stop entries as they apply; other items get play, pause
	 * and stop. Rewind and delete are added afterwards in both cases.
	 */
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		if (menu == null) {
			return;
		}
		menu.setHeaderTitle(R.string.audio_context_menu_title);
		AudioCacheService cacheService = audioCacheService;
		AudioService audioService = this.audioService;
		if (cacheService != null && playlist != null) {
			AudioItem a = playlist.getItem(trackIndex);
			// This branch is for remote episodes not yet in the cache; local files, assets and
			// cached episodes take the play branch below.
			if (a != null && a.isRemote() && !cacheService.isCached(getCurrentUri())) {
				if (allowDownload && canDownload(getCurrentUri())) {
					addMenuItem(menu, MENU_ID_DOWNLOAD_AND_PLAY, R.string.audio_context_menu_download_and_play);
					addMenuItem(menu, MENU_ID_DOWNLOAD, R.string.audio_context_menu_download);
				}

				if (isQueuedOrDownloading(getCurrentUri())) {
					addMenuItem(menu, MENU_ID_CANCEL_DOWNLOAD, R.string.audio_context_menu_cancel_download);
				}

				{

					// Stream is offered only when the cache status is none of STREAMING,
					// DOWNLOADING, DOWNLOADED, PLAYING or PAUSED. The same holds when the cache
					// service is missing, because canStream then stays true.
					boolean canStream = true;
					if (audioCacheService != null) {
						CacheItem.CacheStatus status = audioCacheService.getStatus(getCurrentUri());
						canStream = status != CacheItem.CacheStatus.STREAMING && status != CacheItem.CacheStatus.DOWNLOADING && status != CacheItem.CacheStatus.DOWNLOADED && status != CacheItem.CacheStatus.PLAYING && status != CacheItem.CacheStatus.PAUSED;
					}

					if (canStream) {
						addMenuItem(menu, MENU_ID_STREAM, R.string.audio_context_menu_stream);
					}
				}

				if (isPlayingThisTrack() && audioService.isPlaying()) {
					addMenuItem(menu, MENU_ID_PAUSE, R.string.audio_context_menu_pause);
				}
				if (isPlayingThisTrack() && (audioService.isPlaying() || audioService.isPaused())) {
					addMenuItem(menu, MENU_ID_STOP, R.string.audio_context_menu_stop);
				}
			} else {
				// When no audio service is bound, isPlayingThisTrack is false, so the condition
				// short-circuits and Play is always added.
				if (audioService == null) {
					if (!(isPlayingThisTrack() && audioService.isPlaying())) {
						addMenuItem(menu, MENU_ID_PLAY, R.string.audio_context_menu_play);
					}
				} else {

					if (!(isPlayingThisTrack() && audioService.isPlaying())) {
						addMenuItem(menu, MENU_ID_PLAY, R.string.audio_context_menu_play);
					}

					if (isPlayingThisTrack() && audioService.isPlaying()) {
						addMenuItem(menu, MENU_ID_PAUSE, R.string.audio_context_menu_pause);
					}

					if (isPlayingThisTrack() && (audioService.isPlaying() || audioService.isPaused())) {
						addMenuItem(menu, MENU_ID_STOP, R.string.audio_context_menu_stop);
					}
				}

			}

			// Rewind is offered only once the seek bar has moved past zero.
			if (seekBar != null && seekBar.getProgress() > 0) {
				addMenuItem(menu, MENU_ID_REWIND, R.string.audio_context_menu_rewind);
			}
			if (audioCacheService.isCached(getCurrentUri())) {
				addMenuItem(menu, MENU_ID_DELETE, R.string.audio_context_menu_delete);
			}
		}
	}

	/**
	 * Adds an entry only if the id is not in the menu yet, so the same id is never added twice
	 * while the menu is built.
	 */
	private static void addMenuItem(ContextMenu menu, int menuItemId, int menuItemName) {
		MenuItem item = menu.findItem(menuItemId);
		if (item == null) {
			menu.add(0, menuItemId, 0, menuItemName);
		}
	}

	/**
	 * Runs a context menu choice. Play, stream and a successful download-and-play break out of the
	 * switch and log a play event. Every other case returns directly without logging.
	 */
	public boolean onContextItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case MENU_ID_PLAY:
				startPlayback(this.playerType);
				break;
			case MENU_ID_DOWNLOAD_AND_PLAY:
				if (playlist != null) {
					AudioItem a = playlist.getItem(trackIndex);
					if (a != null) {
						// A new request code from RequestCodes.next keeps each pending play intent
						// distinct, so a later download-and-play does not replace an earlier one.
						int id = RequestCodes.next();
						PendingIntent pendingIntent = Podcast24923.createPlayPendingIntent(this, playlist, trackIndex, a.title, id);
						if (audioCacheService != null) {
							// The cache service gets the pending intent, which starts playback of
							// this track once the download finishes. Without a bound service the
							// same data travels as extras on a DOWNLOAD start intent.
							audioCacheService.startDownloadWithAutoplay(getCurrentUri(), false, true, pendingIntent);
						} else {
							Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentUri());
							intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", true);
							intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY_INTENT", pendingIntent);
							startService(intent);
						}
						break;
					}
				}
				// Reached only when there is no playlist or no item at trackIndex, so nothing is
				// downloaded and no play event is logged.
				return true;
			case MENU_ID_DOWNLOAD:
				if (audioCacheService != null) {
					audioCacheService.startDownload(this.getCurrentUri(), false);
				} else {
					Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", this.getCurrentUri());
					intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", false);
					startService(intent);
				}
				return true;
			case MENU_ID_CANCEL_DOWNLOAD:
				if (audioCacheService != null) {
					audioCacheService.cancelDownload(this.getCurrentUri());
				}
				return true;
			case MENU_ID_DELETE:
				if (audioCacheService != null) {
					audioCacheService.deleteItem(this.getCurrentUri());
				} else {
					Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", this.getCurrentUri());
					startService(intent);
				}
				return true;
			case MENU_ID_PAUSE:
				if (isPlayingThisTrack()) {
					pausePlayback();
				}
				return true;
			case MENU_ID_STOP:
				if (isServiceOnPlaylist()) {
					Intent i = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.STOP", null, getApplicationContext(), AudioService.class);
					startService(i);
				}
				return true;

			case MENU_ID_STREAM:
				// Streams regardless of the play mode chosen in preferences.
				this.startPlayback(PlayMode.STREAM);
				break;
			case MENU_ID_REWIND:
				if (isServiceOnPlaylist()) {
					audioService.seekTo(0);
					if (audioCacheService != null && playlist != null) {
						AudioItem a = playlist.getCurrentItem();
						if (a != null) {
							audioCacheService.setProgress(a.uri, 0);
						}
					}
					if (getSeekBar() != null) {
						if (isPlayingThisTrack()) {
							seekBar.setProgress(0);
							setCurrentTime("0:00");
						}
					}
				}
				return true;
			default:
				return super.onContextItemSelected(item);
		}
		Analytics.logEvent("Podcast Episode", "Play", "Podcast24923");
		return true;
	}

	/**
	 * Shows the item at index, or does nothing when there is no playlist or index has no item. It
	 * fills title, track position, relative date and description. It then syncs cache status,
	 * duration, stored progress, menu items and the play buttons, and logs a view event.
	 */
	private void showTrack(int index) {
		if (playlist != null) {
			AudioItem a = playlist.getItem(index);
			if (a != null) {
				trackIndex = index;
				String trackTitle = a.title;
				String trackDescription = a.description;
				String relativeDate = "";
				// A parsable date becomes a relative span with a minute resolution, for example "2
				// days ago" in abbreviated form. An unparsable one is shown as the raw string.
				if (a.date != null && a.date.length() > 0) {
					Date date = DateParser.parse(a.date);
					Date now = new Date();
					if (date != null) {
						relativeDate = DateUtils.getRelativeTimeSpanString(date.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
					} else {
						relativeDate = a.date;
					}
				}


				TextView text = (TextView) findViewById(R.id.title_text);
				if (text != null) {
					text.setText(trackTitle);
				}
				text = (TextView) findViewById(R.id.track_text);
				if (trackIndex != -1 && playlist != null) {
					// Shown one-based. Index 0 of a 12-item playlist is formatted through x_of_y
					// with 1 and 12.
					String trackNo = getString(R.string.x_of_y, trackIndex + 1, playlist.size());
					if (text != null) {
						text.setText(trackNo);
						text.setVisibility(View.VISIBLE);
					}
				} else {
					if (text != null) {
						text.setVisibility(View.GONE);
					}
				}
				text = (TextView) findViewById(R.id.date_text);
				boolean hasDate = relativeDate != null && relativeDate.length() > 0;
				if (hasDate) {
					if (text != null) {
						text.setText(relativeDate);
						text.setVisibility(View.VISIBLE);
					}
				} else {
					if (text != null) {
						text.setVisibility(View.GONE);
					}
				}
				text = (TextView) findViewById(R.id.description_text);
				if (text != null) {
					// A null description shows the no_description text, while an empty one is
					// shown as it is.
					text.setText(trackDescription == null ? getString(R.string.no_description) : trackDescription);
				}

				TextView heading = (TextView) findViewById(R.id.artist_heading);
				View line = findViewById(R.id.artist_line);
				text = (TextView) findViewById(R.id.artist_text);
				if ("".length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (text != null) {
						text.setText("");
						text.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (text != null) {
						text.setVisibility(View.GONE);
					}
				}

				updateStatusFromCache(a.uri);
				CacheItem.CacheStatus uriCacheStatus = getCacheStatus(a.uri);
				// The download bar stays visible only while the cache reports DOWNLOADING for this
				// URI. Without a cache service the status is NONE, so the bar is hidden.
				if (uriCacheStatus != CacheItem.CacheStatus.DOWNLOADING) {
					hideDownloadProgress();
				}

				// The item duration is in seconds, and the seek bar uses thousandths of it. A
				// 90-second item sets the total to formatSeconds(90) and the seek bar maximum to
				// 90000. A zero or negative duration leaves both unchanged.
				if (a.duration > 0) {

					setTotalTime(a.duration);
					if (getSeekBar() != null) {
						seekBar.setMax(a.duration * 1000);
					}

				}
				// Restores the stored position after the maximum is set, so a saved progress is
				// not cut down to an old maximum.
				restoreProgress(a.uri);
				updateGotoItem();
				updateCacheMenuItems();
				// Runs last, so a live service state overrides the cache status and stored
				// progress shown just above.
				syncWithService();
				Analytics.logEvent("Podcast (" + AppUtils.getActivityName(this, podcastId) + ")", "Show Track", trackTitle);
			}
		}
	}

	/**
	 * Reports NONE when no cache service is bound, so callers treat the URI as unknown.
	 */
	private CacheItem.CacheStatus getCacheStatus(String uri) {
		if (audioCacheService != null) {
			return audioCacheService.getStatus(uri);
		}
		return CacheItem.CacheStatus.NONE;
	}

	/**
	 * Applies the service's playback state to this screen. Playing refreshes progress and stops
	 * the blinking, Paused starts it, Stopped resets progress, and Preparing shows "buffering" for
	 * an uncached remote item. Nothing happens when no service is bound.
	 */
	private void syncWithService() {
		if (audioService != null) {
			updatePlayButtons(audioService.isPlaying());
			AudioService.PlaybackState serviceState = audioService.getState();
			CacheItem.CacheStatus st;
			if (serviceState == AudioService.PlaybackState.Playing) {
				refreshPlaybackUi();
				stopBlinking();
				// The cache status is shown when it knows this URI, so a downloaded episode reads
				// DOWNLOADED rather than PLAYING while it plays.
				st = resolveStatus(getCurrentUri(), CacheItem.CacheStatus.PLAYING);
				updateStatusText(st);
			} else if (serviceState == AudioService.PlaybackState.Paused) {
				startBlinking();
				st = CacheItem.CacheStatus.PAUSED;
				updateStatusText(st);
			} else if (serviceState == AudioService.PlaybackState.Stopped) {
				resetProgress();
				stopBlinking();
				st = resolveStatus(getCurrentUri(), CacheItem.CacheStatus.STOPPED);
				updateStatusText(st);
			} else if (serviceState == AudioService.PlaybackState.Preparing) {
				stopBlinking();
				if (playlist != null) {
					AudioItem a = playlist.getItem(trackIndex);
					if (a != null) {
						if (a.isRemote()) {
							boolean cached = audioCacheService != null && audioCacheService.isCached(a.uri);
							if (!cached) {
								setStatusMessage(getString(R.string.buffering));
							}

						}
					}
				}
			}
		}
	}

	/**
	 * Returns the cache's status for uri unless it is NONE or the cache service is missing, in
	 * which case fallback is returned. For example, a cached status of DOWNLOADED with the
	 * fallback PLAYING yields DOWNLOADED.
	 */
	private CacheItem.CacheStatus resolveStatus(String uri, CacheItem.CacheStatus fallback) {
		CacheItem.CacheStatus cacheStatus = audioCacheService != null ? audioCacheService.getStatus(uri) : CacheItem.CacheStatus.NONE;
		if (cacheStatus != CacheItem.CacheStatus.NONE)
			return cacheStatus;
		return fallback;
	}

	/**
	 * Syncs the seek bar, time labels and play/pause buttons. It does nothing until both the seek
	 * bar and the audio service exist. Live service position and duration are used when the
	 * service has prepared this same track. Otherwise the progress stored in the cache is shown.
	 */
	private void refreshPlaybackUi() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null && audioService != null) {
			boolean playlistMatches = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
			boolean trackMatches = playlistMatches && audioService.trackIndex == trackIndex;
			if (audioService.isPrepared() && trackMatches) {
				seekBar.setMax(audioService.getDuration());
				int pos = audioService.getPosition();
				if (pos > 0) {
					seekBar.setProgress(pos);
					setCurrentTime(pos);
				} else {
					seekBar.setProgress(0);
					this.setCurrentTime("0:00");
				}

				int dur = audioService.getDuration();
				if (dur > 0) {
					this.setTotalTime(TimeFormatter.format(dur));
				} else {
					this.setTotalTime("0:00");
				}
				// Starts the once-per-second position polling only while playing. progressUpdater
				// reposts itself until playback stops.
				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000);
				}
			} else {
				// When the service is on another track or not prepared, the stored cache progress
				// is shown, so reopening an episode shows where it was left.
				AudioItem a = playlist != null ? playlist.getItem(trackIndex) : null;
				if (audioCacheService != null && a != null) {
					int progress = audioCacheService.getProgress(a.uri);
					if (progress > 0) {
						seekBar.setProgress(progress);
						setCurrentTime(progress);
					} else {
						seekBar.setProgress(0);
						this.setCurrentTime("0:00");
					}

				} else {
					seekBar.setProgress(0);
				}
			}

			// A user drag seeks the service only when it is on this track. The position is still
			// stored in the cache, so a later start from getSeekPosition begins there. The
			// listener ignores drags while no audio service is bound.
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					if (fromUser) {
						if (audioService != null) {
							boolean playlistMatches = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
							boolean trackMatches = playlistMatches && audioService.trackIndex == trackIndex;
							if (trackMatches) {
								audioService.seekTo(progress);
							}
							setCurrentTime(progress);
							if (audioCacheService != null) {
								audioCacheService.setProgress(getCurrentUri(), progress);
							}
						}
					}
				}

				public void onStartTrackingTouch(SeekBar seekBar) {

				}

				public void onStopTrackingTouch(SeekBar seekBar) {
				}
			});
			// The pause button shows only when the service is playing this very track of this
			// playlist. Any other playback shows the play button.
			boolean playing = audioService != null && audioService.isPlaying() && (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.trackIndex == trackIndex);
			updatePlayButtons(playing);
		}
	}

	/**
	 * Starts playback of the shown track. Local files and assets, and cached remote files, play at
	 * once from the seek bar position. An uncached remote file streams in STREAM mode and is
	 * downloaded first otherwise. A live stream that is not local or an asset matches neither
	 * branch, so nothing is started.
	 */
	private void startPlayback(PlayMode playerType) {
		// Without a valid index, nothing is started at all.
		if (playlist != null && playlist.isValidIndex(trackIndex)) {
			if (audioService != null) {
				// The service is handed this playlist and marked active before the PLAY intent
				// arrives, so TRACK_INDEX refers to the same list.
				audioService.setPlaylist(playlist);
				audioService.playerType = 2;
				audioService.setActive(true);
			}
			AudioItem a = playlist.getItem(trackIndex);
			if (a != null) {
				if (a.isLocalFile() || a.isAsset()) {
					Intent i = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
					i.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", trackIndex);
					i.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
					// The seek bar progress is used as the start position and also stored as this
					// item's cache progress, so both agree if playback fails to start.
					int seekTo = getSeekPosition();
					i.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_TO", seekTo);
					if (audioCacheService != null) {
						audioCacheService.setProgress(a.uri, seekTo);
					}

					updateStatusText(CacheItem.CacheStatus.PLAYING);
					startAudioService(i);
				} else if (!a.isLiveStream() && a.isRemote()) {

					if (audioCacheService != null) {
						if (audioCacheService.isCached(a.uri)) {
							Intent i = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
							i.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", trackIndex);
							i.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
							int seekTo = getSeekPosition();
							i.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_TO", seekTo);
							audioCacheService.setProgress(a.uri, seekTo);

							// The label reads STREAMING only when the service is already streaming
							// this same URI, and PLAYING otherwise.
							CacheItem.CacheStatus st = audioService != null && isCurrentTrack(audioService.getCurrentItem().uri) && audioService.isStreaming() ? CacheItem.CacheStatus.STREAMING : CacheItem.CacheStatus.PLAYING;
							updateStatusText(st);
							startAudioService(i);
							return;
						} else {

							if (playerType == PlayMode.STREAM) {

								Intent i = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
								i.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", trackIndex);
								i.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
								int seekTo = getSeekPosition();
								i.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_TO", seekTo);
								audioCacheService.setProgress(a.uri, seekTo);

								// The label reads PLAYING when the service is already playing this
								// URI from a local file, and STREAMING otherwise.
								CacheItem.CacheStatus st = audioService != null && isCurrentTrack(audioService.getCurrentItem().uri) && audioService.isPlayingLocalFile() ? CacheItem.CacheStatus.PLAYING : CacheItem.CacheStatus.STREAMING;
								updateStatusText(st);
								startAudioService(i);
								return;
							}


							// Gives up silently when the cache is already queued, downloading,
							// downloaded or playing this URI.
							if (!canDownload(a.uri)) {
								return;
							}
							String downloadUri = a.uri;

							if (downloadUri != null && downloadUri.length() > 0) {
								if (!StorageUtils.isExternalStorageAvailable()) {
									Toast toast = Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG);
									toast.show();
									return;
								}
								// The start position is stored before the download, so playback
								// after the download can resume from the seek bar position.
								audioCacheService.setProgress(a.uri, getSeekPosition());
								// Passes true here, where the download menu entries pass false,
								// and shows a toast when the download cannot be started.
								boolean success = audioCacheService.startDownload(downloadUri, true);
								if (!success) {

									Toast toast = Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG);
									toast.show();
									return;
								}


							}

						}
					} else {
						Toast toast = Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG);
						toast.show();
					}
				}
			}
		}
	}

	/**
	 * Pauses only when the service holds this playlist and this track. The cache status is set to
	 * PAUSED before the PAUSE intent is sent, so a STATUS_CHANGE lookup already sees it.
	 */
	private void pausePlayback() {
		boolean playlistMatches = audioService != null && playlist != null && (playlist.isSamePlaylist(audioService.getPlaylist()));
		boolean trackMatches = playlistMatches && audioService.trackIndex == trackIndex;
		if (playlistMatches && trackMatches) {
			if (audioCacheService != null) {
				audioCacheService.setStatus(getCurrentUri(), CacheItem.CacheStatus.PAUSED);
			}
			Intent i = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
			startService(i);
		}
	}

	/**
	 * Position at which playback should start, read from the seek bar, or 0 when there is no seek
	 * bar.
	 */
	private int getSeekPosition() {
		if (getSeekBar() != null) {
			return seekBar.getProgress();
		}
		return 0;
	}


	/**
	 * Starts the service with the intent so it outlives this activity's binding, then binds if not
	 * bound yet. When already bound, the UI is refreshed at once, because no new connection
	 * callback will come.
	 */
	private void startAudioService(Intent i) {
		startService(i);
		if (!audioBound) {
			audioBindPending = true;
			bindService(i, audioConnection, Context.BIND_AUTO_CREATE);
		} else {
			refreshPlaybackUi();
		}
	}

	/**
	 * Returns the URI of the shown item, or an empty string when there is no playlist or item. The
	 * receivers drop broadcasts with a null or empty URI before comparing it with this value.
	 */
	private String getCurrentUri() {
		if (playlist != null) {
			AudioItem a = playlist.getItem(trackIndex);
			if (a != null) {
				return a.uri;
			}
		}
		return "";
	}

	private TextView getCurrentTime() {
		if (currentTimeText == null) {
			currentTimeText = (TextView) findViewById(R.id.time_current);
		}
		return currentTimeText;
	}

	/**
	 * Formats a position in seek bar units through TimeFormatter.format, while setTotalTime(int)
	 * takes whole seconds.
	 */
	private void setCurrentTime(int position) {
		String text = TimeFormatter.format(position);
		TextView current = this.getCurrentTime();
		if (current != null) {
			current.setText(text);
		}
	}

	private void setCurrentTime(String text) {
		TextView current = this.getCurrentTime();
		if (current != null) {
			current.setText(text);
		}
	}

	private void setTotalTime(int seconds) {
		String text = TimeFormatter.formatSeconds(seconds);
		TextView total = this.getTotalTime();
		if (total != null) {
			total.setText(text);
		}
	}

	private void setTotalTime(String text) {
		TextView total = this.getTotalTime();
		if (total != null) {
			total.setText(text);
		}
	}

	private TextView getTotalTime() {
		if (totalTimeText == null) {
			totalTimeText = (TextView) findViewById(R.id.time_total);
		}
		return totalTimeText;
	}

	private SeekBar getSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		return seekBar;
	}

	/**
	 * The goto item is visible only when the audio service is on this playlist, a track is shown
	 * and the playlist's current index is another track. The menu is redrawn only when the
	 * visibility actually changes.
	 */
	private void updateGotoItem() {
		if (gotoCurrentItem != null) {
			boolean isVisible = gotoCurrentItem.isVisible();
			boolean isVisibleNeeded = audioService != null && trackIndex != -1 && isServiceOnPlaylist() && !isPlaylistCurrentTrack();
			if (isVisible != isVisibleNeeded) {
				gotoCurrentItem.setVisible(isVisibleNeeded);
				supportInvalidateOptionsMenu();
			}
		}
	}

	/**
	 * True when the bound audio service holds a playlist the same as this one, per isSamePlaylist,
	 * whatever track it is on.
	 */
	private boolean isServiceOnPlaylist() {
		return audioService != null && playlist != null && (playlist.isSamePlaylist(audioService.getPlaylist()));
	}

	private boolean isPlaylistCurrentTrack() {
		return playlist != null && playlist.getCurrentIndex() == trackIndex;
	}

	/**
	 * Recomputes the goto and cache items each time the menu is prepared. Goto needs the service
	 * on this playlist with a current index that is set and differs from the shown one. Download,
	 * cancel and delete need allowDownload, a bound cache service and a remote item. Cancel shows
	 * for a queued or downloading URI.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		if (gotoCurrentItem != null) {
			if (playlist != null && audioService != null) {
				boolean serviceOnPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				int currentTrackIndex = playlist.getCurrentIndex();
				boolean enable = serviceOnPlaylist && currentTrackIndex != -1 && currentTrackIndex != trackIndex;
				gotoCurrentItem.setVisible(enable);
			} else {
				gotoCurrentItem.setVisible(false);
			}
		}
		if (allowDownload && audioCacheService != null && playlist != null) {
			String uri = getCurrentUri();
			AudioItem a = playlist.getItem(trackIndex);
			boolean allowDownloadOption = a != null && a.isRemote() && !audioCacheService.isCached(uri);
			if (downloadItem != null) {
				downloadItem.setVisible(allowDownloadOption && canDownload(uri));
			}
			if (cancelDownloadItem != null) {
				cancelDownloadItem.setVisible(allowDownloadOption && isQueuedOrDownloading(uri));
			}
			if (deleteItem != null) {
				deleteItem.setVisible(a != null && a.isRemote() && audioCacheService.isCached(getCurrentUri()));
			}
		} else {
			if (downloadItem != null) {
				downloadItem.setVisible(false);
			}
			if (cancelDownloadItem != null) {
				cancelDownloadItem.setVisible(false);
			}
			if (deleteItem != null) {
				deleteItem.setVisible(false);
			}

		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * STOPPED and READY clear the label. Every other status shows the label from
	 * CacheStatus.getLabel.
	 */
	private void updateStatusText(CacheItem.CacheStatus status) {
		if (statusText == null) {
			statusText = (TextView) findViewById(R.id.status_text);
		}
		if (statusText != null) {
			if (status != CacheItem.CacheStatus.STOPPED && status != CacheItem.CacheStatus.READY) {
				statusText.setText(status.getLabel(this));
			} else {
				statusText.setText("");
			}
		}
	}

	/**
	 * Stops the blinking and makes the time visible again, so a stop cannot leave it hidden at an
	 * invisible phase. Nothing happens before the time view has been looked up.
	 */
	private void stopBlinking() {
		if (blinker != null && currentTimeText != null) {
			blinker.stop();
			currentTimeText.setVisibility(View.VISIBLE);
		}
	}

	private void startBlinking() {
		if (blinker != null) {
			blinker.start();
		}
	}

	/**
	 * Shows exactly one of play and pause, and makes a tap on the whole buttons area do the same
	 * as the visible button.
	 */
	private void updatePlayButtons(boolean playing) {
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (buttonsView == null) {
			buttonsView = findViewById(R.id.buttons);
		}
		if (buttonsView != null) {
			buttonsView.setOnClickListener(playing ? pauseListener : playListener);
		}
		if (playButton != null) {
			playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
		}
		if (pauseButton != null) {
			pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * Same visibility rules as onPrepareOptionsMenu, except that cancel shows only while
	 * DOWNLOADING, not while QUEUED. The menu is redrawn only if at least one item changed.
	 * Without a cache service or playlist, the download, cancel and delete items are hidden.
	 */
	private void updateCacheMenuItems() {
		boolean menuItemsUpdated = false;
		if (audioCacheService != null && playlist != null) {
			String uri = getCurrentUri();
			AudioItem a = playlist.getItem(trackIndex);
			boolean allowDownloadOption = a != null && a.isRemote() && !audioCacheService.isCached(uri);
			if (downloadItem != null) {
				boolean isVisible = downloadItem.isVisible();
				boolean isVisibleNeeded = allowDownloadOption && canDownload(uri);
				if (isVisible != isVisibleNeeded) {
					downloadItem.setVisible(isVisibleNeeded);
					menuItemsUpdated = true;
				}
			}
			if (cancelDownloadItem != null) {
				boolean isVisible = cancelDownloadItem.isVisible();
				boolean isVisibleNeeded = allowDownloadOption && isDownloading(uri);
				if (isVisible != isVisibleNeeded) {
					cancelDownloadItem.setVisible(isVisibleNeeded);
					menuItemsUpdated = true;
				}
			}
			if (deleteItem != null) {
				boolean isVisible = deleteItem.isVisible();
				boolean isVisibleNeeded = a != null && a.isRemote() && audioCacheService.isCached(getCurrentUri());
				if (isVisible != isVisibleNeeded) {
					deleteItem.setVisible(isVisibleNeeded);
					menuItemsUpdated = true;
				}
			}
		} else {
			if (downloadItem != null && downloadItem.isVisible()) {
				downloadItem.setVisible(false);
				menuItemsUpdated = true;
			}
			if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
				cancelDownloadItem.setVisible(false);
				menuItemsUpdated = true;
			}
			if (deleteItem != null && deleteItem.isVisible()) {
				deleteItem.setVisible(false);
				menuItemsUpdated = true;
			}

		}
		if (menuItemsUpdated) {
			supportInvalidateOptionsMenu();
		}
	}

	/**
	 * A download can start only when the cache is not queued, downloading, downloaded or playing
	 * this URI. It is always refused while no cache service is bound.
	 */
	private boolean canDownload(String uri) {
		if (audioCacheService == null) {
			return false;
		}
		CacheItem.CacheStatus status = audioCacheService.getStatus(uri);
		return status != CacheItem.CacheStatus.QUEUED && status != CacheItem.CacheStatus.DOWNLOADING && status != CacheItem.CacheStatus.DOWNLOADED && status != CacheItem.CacheStatus.PLAYING;
	}

	private boolean isQueuedOrDownloading(String uri) {
		if (audioCacheService == null) {
			return false;
		}
		CacheItem.CacheStatus status = audioCacheService.getStatus(uri);
		return status == CacheItem.CacheStatus.QUEUED || status == CacheItem.CacheStatus.DOWNLOADING;
	}

	private boolean isDownloading(String uri) {
		if (audioCacheService == null) {
			return false;
		}
		CacheItem.CacheStatus status = audioCacheService.getStatus(uri);
		return status == CacheItem.CacheStatus.DOWNLOADING;
	}

	/**
	 * Matches only a non-empty URI equal to the shown item's URI. A null or empty URI from a
	 * broadcast is never treated as this track.
	 */
	private boolean isCurrentTrack(String uri) {
		return uri != null && uri.length() > 0 && uri.equals(getCurrentUri());
	}

	/**
	 * True when the bound service holds this playlist and its track index equals the shown one.
	 */
	private boolean isPlayingThisTrack() {
		return audioService != null && playlist != null && (playlist.isSamePlaylist(audioService.getPlaylist())) && audioService.trackIndex == trackIndex;
	}

	// Stores the status in the cache, together with the playback position when the audio service reports one.
	private void saveStatus(String uri, CacheItem.CacheStatus status) {
		// The position is -1 when no audio service is on this track; only the status is stored then.
		if (uri != null && audioCacheService != null && playlist != null) {
			// isPlayingThisTrack already requires a bound audio service, so getPosition is read
			// only from a service working on this track.
			int position = isPlayingThisTrack() ? audioService.getPosition() : -1;
			if (position != -1) {
				audioCacheService.setProgressWithStatus(uri, position, status);
				return;
			}
			audioCacheService.setStatus(uri, status);
		}
	}

	/**
	 * On connect, reconciles the activity's playlist with the service's. An empty service takes
	 * this playlist, and a matching one replaces it. A different one is replaced only when it is
	 * not preparing, playing or paused, so other playback is not cut off. Without a playlist of
	 * its own, the activity adopts the service's playlist if that playlist's owner name matches
	 * this class.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder service) {
			// The binder holds a reference to the service, which can already be gone. The
			// connection is then ignored and audioBound stays false.
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			if (audioService == null) {
				return;
			}
			audioBound = true;
			refreshPlaybackUi();

			if (playlist != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
				} else {
					boolean samePlaylist = playlist.isSamePlaylist(servicePlaylist);
					if (samePlaylist) {
						// The service's object is used from then on, so the current index and
						// playback state it updates are read here directly.
						playlist = servicePlaylist;
					} else if (servicePlaylist.playbackState != AudioService.PlaybackState.Preparing
							&& servicePlaylist.playbackState != AudioService.PlaybackState.Playing
							&& servicePlaylist.playbackState != AudioService.PlaybackState.Paused) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
				}
				supportInvalidateOptionsMenu();
				// A paused service on the track shown here restarts the blinking that a rotation
				// or restart would otherwise lose.
				if (audioService != null
						&& playlist.getCurrentIndex() == trackIndex) {
					if (audioService.state == AudioService.PlaybackState.Paused) {
						AudioItem a = playlist.getCurrentItem();
						if (a != null) {
							boolean samePlaylistItem = a.isSameAs(audioService.getCurrentItem());
							if (samePlaylistItem) {
								startBlinking();
							}

						}
					}
				}
			} else {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() > 0) {
					if (audioService.getPlayerType() == 2) {
						boolean isComponent;
						String activityName = getClass().getName();
						// The owner name must equal or occur in this class name, for example an
						// owner of Podcast24923 matches Podcast24923_Episode. The screen then
						// shows the service's current track.
						isComponent = activityName.equals(servicePlaylist.ownerName) || activityName.contains(servicePlaylist.ownerName);
						if (isComponent) {
							playlist = servicePlaylist;
							showTrack(playlist.getCurrentIndex());
						}
					}
				}
			}
		}

		// Called when the service process goes away unexpectedly, not on unbindService. The
		// pending flag is left set here, and onStop clears it.
		public void onServiceDisconnected(ComponentName componentName) {
			audioBound = false;
			audioService = null;
		}
	};

	/**
	 * Click handler for the play button and the buttons area. It starts playback in the play mode
	 * from preferences and logs a play event.
	 */
	final class PlayClickListener implements View.OnClickListener {
		public void onClick(View view) {
			startPlayback(playerType);
			Analytics.logEvent("Podcast Episode", "Play", "Podcast24923");
		}
	}


	final class PauseClickListener implements View.OnClickListener {

		public void onClick(View v) {
			pausePlayback();
		}
	}


	/**
	 * Handles the audio service's state, position, track and error broadcasts. A state change
	 * updates this screen only when it comes from player type 2 and concerns the playlist's
	 * current item, which must also be the shown track. Otherwise the progress, buttons and
	 * blinking are reset.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();
			if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.STATE_CHANGED".equals(action)) {
				String status = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.STATE");
				int audioServiceStreamType = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 0);
				AudioItem item = intent.getParcelableExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.CURRENT_ITEM");
				if (audioServiceStreamType == 2 && playlist != null && item != null
						&& playlist.getCurrentIndex() == trackIndex) {
					if (item.isSameAs(playlist.getCurrentItem())) {
						// The state string is turned back into the enum by name and mapped to the
						// UI the same way syncWithService does it. Any other state returns without
						// the goto update.
						AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(status);
						updatePlayButtons(playbackState == AudioService.PlaybackState.Playing);
						CacheItem.CacheStatus st;
						if (playbackState == AudioService.PlaybackState.Playing) {
							refreshPlaybackUi();
							stopBlinking();
							st = resolveStatus(getCurrentUri(), CacheItem.CacheStatus.PLAYING);
							updateStatusText(st);
						} else if (playbackState == AudioService.PlaybackState.Paused) {
							startBlinking();
							st = CacheItem.CacheStatus.PAUSED;
							updateStatusText(st);
						} else if (playbackState == AudioService.PlaybackState.Stopped) {
							resetProgress();
							stopBlinking();
							st = resolveStatus(getCurrentUri(), CacheItem.CacheStatus.STOPPED);
							updateStatusText(st);
						} else if (playbackState == AudioService.PlaybackState.Preparing) {
							stopBlinking();
							if (playlist != null) {
								AudioItem a = playlist.getItem(trackIndex);
								if (a != null) {
									if (a.isRemote()) {
										boolean cached = audioCacheService != null && audioCacheService.isCached(a.uri);
										if (!cached) {
											setStatusMessage(getString(R.string.buffering));
										}

									}
								}
							}
						}
						else {
							return;
						}

						// The goto item is updated only on Playing, when the service may have
						// moved to another track.
						if (AudioService.PlaybackState.valueOf(status) == AudioService.PlaybackState.Playing) {
							updateGotoItem();
						}
					} else {
						resetProgress();
						updatePlayButtons(false);
						stopBlinking();
					}
				} else {
					resetProgress();
					updatePlayButtons(false);
					stopBlinking();
				}
			} else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.POSITION_CHANGED".equals(action)) {
				String uri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FILE");
				if (isCurrentTrack(uri)) {
					int position = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_POSITION", 0);
					if (getSeekBar() != null) {
						seekBar.setProgress(position);
						setCurrentTime(position);
					}
					if (audioCacheService != null) {
						audioCacheService.setProgress(uri, position);
					}
				}
			} else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.TRACK_CHANGED".equals(action)) {
				int track = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", -1);
				// Follows the service to its new track only while it plays this playlist and the
				// track differs from the shown one.
				if (isServiceOnPlaylist() && track != trackIndex) {
					showTrack(track);
				}
			} else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.ERROR".equals(action)) {
				if (audioService != null) {
					updateStatusText(CacheItem.CacheStatus.ERROR);
				}
			}
		}
	}

	/**
	 * On connect, selects the shared cache, merges this podcast's cache file and applies the shown
	 * item's status and menu items. Stored progress is restored only when the audio service is not
	 * on this track, so it cannot overwrite the live position.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {

		public void onServiceConnected(ComponentName className, IBinder service) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			// Set before the null check, so onStop unbinds even when the binder's service
			// reference is gone.
			cacheBound = true;
			if (audioCacheService != null) {
				audioCacheService.selectCache("audio_cache.dat");
				audioCacheService.loadAndMerge("Podcast24923_cache.dat");
				if (playlist != null) {
					AudioItem a = playlist.getItem(Podcast24923_Episode.this.trackIndex);
					if (a != null) {
						updateStatusFromCache(a.uri);
						boolean useServiceProgress = audioService != null && (playlist.isSamePlaylist(audioService.getPlaylist())) && audioService.trackIndex == Podcast24923_Episode.this.trackIndex;
						if (!useServiceProgress) {
							restoreProgress(a.uri);
						}
					}
					updateCacheMenuItems();
				}
			}

		}

		public void onServiceDisconnected(ComponentName componentName) {

			cacheBound = false;
			audioCacheService = null;
		}

	};

	/**
	 * Shows the cache's status for uri; without a cache service the label is left as it is.
	 */
	private void updateStatusFromCache(String uri) {

		if (audioCacheService != null) {
			CacheItem.CacheStatus status = audioCacheService.getStatus(uri);
			updateStatusText(status);
		}
	}

	/**
	 * Shows the stored position for uri, or resets the seek bar and time to zero when the stored
	 * value is 0 or less. Nothing changes without a cache service.
	 */
	private void restoreProgress(String uri) {
		if (audioCacheService != null) {
			int progress = audioCacheService.getProgress(uri);
			if (progress > 0) {
				if (getSeekBar() != null) {
					seekBar.setProgress(progress);
					setCurrentTime(progress);
				}
			} else {
				resetProgress();
			}
		}
	}

	private void hideDownloadProgress() {
		if (downloadProgress == null) {
			downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
		}

		if (downloadProgress != null) {

			downloadProgress.setVisibility(View.GONE);
		}
	}

	private void setStatusMessage(String message) {
		if (statusText == null) {
			statusText = (TextView) findViewById(R.id.status_text);
		}
		if (statusText != null) {
			statusText.setText(message);
		}
	}

	/**
	 * Handles download progress, cancel and error broadcasts for the shown item only, matched by
	 * FROM_URI against getCurrentUri.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {

		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();

			if ("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri())) {
					long progress = intent.getLongExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PROGRESS_BYTES", 0);
					long total = intent.getLongExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TOTAL_BYTES", 0);
					int progressValue = 0;
					int totalValue = 0;
					// With a known total, it shows "x of y" and a determinate bar. The byte counts
					// are converted to int units by TimeFormatter.toProgressUnits, and the bar
					// hides once the progress reaches the total. Without a total, only the bytes
					// received so far are shown.
					if (total > 0) {
						setStatusMessage(TimeFormatter.formatProgress(context, progress, total, context.getString(R.string.downloading_x_of_y_bytesize)));
						progressValue = TimeFormatter.toProgressUnits(progress);
						totalValue = TimeFormatter.toProgressUnits(total);
						if (downloadProgress == null) {
							downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
						}
						if (downloadProgress != null) {
							downloadProgress.setMax(totalValue);
							downloadProgress.setProgress(progressValue);
							downloadProgress.setVisibility(progressValue >= totalValue ? View.GONE : View.VISIBLE);
						}

					} else {
						setStatusMessage(TimeFormatter.formatProgress(context, progress, context.getString(R.string.downloading_x_bytesize)));
					}
					updateCacheMenuItems();
				}
			} else if ("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri())) {
					updateStatusText(CacheItem.CacheStatus.CANCELLED);
					hideDownloadProgress();
					updateCacheMenuItems();
				}
			} else if ("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.ERROR".equals(action)) {
				String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri())) {
					String errorMessage = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.ERROR_MESSAGE");
					// A non-empty error message from the broadcast is shown through the
					// error_message string. Otherwise the generic ERROR label is used.
					if (errorMessage != null && errorMessage.length() > 0) {
						String error = context.getString(R.string.error_message, errorMessage);
						setStatusMessage(error);
					} else {
						updateStatusText(CacheItem.CacheStatus.ERROR);
					}
					hideDownloadProgress();
					updateCacheMenuItems();
				}
			}
		}
	}

	/**
	 * Handles cache broadcasts for the shown item: downloaded or already cached, deleted,
	 * cancelled, error and status change, plus LOADED and DOWNLOADING. Each updates the status
	 * label and the download, cancel and delete items.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		public void onReceive(Context context, Intent intent) {

			String uri = null;
			String action = intent.getAction();
			if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.LOADED".equals(action)) {
				String filename = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FILENAME");
				if (filename != null) {
					if (filename.equals("audio_cache.dat") || filename.equals("Podcast24923_cache.dat")) {
						updateCacheMenuItems();
					}
				}
			} else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADING".equals(action)) {
				String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri())) {
					updateCacheMenuItems();
				}
			} else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADED".equals(action) || "uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri())) {
					hideDownloadProgress();
					updateCacheMenuItems();
					updateStatusText(CacheItem.CacheStatus.DOWNLOADED);
					// Stores DOWNLOADED in the cache together with the current playback position
					// when the service is on this track.
					saveStatus(fromUri, CacheItem.CacheStatus.DOWNLOADED);
				}
			} else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DELETED".equals(action)) {
				String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri())) {
					// The "deleted" message stays for 4500 ms, after which the label returns to
					// PLAYING or PAUSED from the service, or to the cache status otherwise.
					setStatusMessage(context.getString(R.string.status_deleted));
					if (handler != null) {
						handler.postDelayed(new Runnable() {

							public void run() {
								if (audioService != null) {
									if (audioService.isPlaying()) {
										updateStatusText(CacheItem.CacheStatus.PLAYING);
									} else if (audioService.isPaused()) {
										updateStatusText(CacheItem.CacheStatus.PAUSED);
									} else {
										if (audioCacheService != null) {
											updateStatusText(audioCacheService.getStatus(getCurrentUri()));
										}
									}

								} else {
									if (audioCacheService != null) {
										updateStatusText(audioCacheService.getStatus(getCurrentUri()));
									}
								}

								updateCacheMenuItems();
							}

						}, 4500);
					}
					Toast toast = Toast.makeText(Podcast24923_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG);
					toast.show();
				}
			} else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.CANCELLED".equals(action)) {
				String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri())) {
					updateStatusText(CacheItem.CacheStatus.CANCELLED);
					updateCacheMenuItems();
				}
			} else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ERROR".equals(action)) {
				String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri())) {
					String errorMessage = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.ERROR_MESSAGE");
					if (errorMessage != null && errorMessage.length() > 0) {
						String error = context.getString(R.string.error_message, errorMessage);
						setStatusMessage(error);
					} else {
						updateStatusText(CacheItem.CacheStatus.ERROR);
					}
					updateCacheMenuItems();
				}
			} else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				uri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FILE");
				if (uri != null && uri.length() > 0 && uri.equals(getCurrentUri())) {
					String statusString = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.STATUS");
					if (statusString != null) {
						// The status arrives as an enum constant name and is turned back with
						// valueOf before it is shown.
						CacheItem.CacheStatus status = CacheItem.CacheStatus.valueOf(statusString);
						updateStatusText(status);
						updateCacheMenuItems();
					}
				}

			}

		}
	}

	/**
	 * Polls the service position once a second while it plays. The seek bar moves only when the
	 * service is on the shown track. Polling stops once the service pauses, stops or is unbound,
	 * and refreshPlaybackUi starts it again.
	 */
	private Runnable progressUpdater = new Runnable() {

		public void run() {
			if (seekBar != null && audioService != null && (audioService.isPlaying() || audioService.isPaused())) {
				boolean playlistMatches = isServiceOnPlaylist();
				boolean trackMatches = playlistMatches && audioService.trackIndex == trackIndex;
				if (trackMatches) {
					int position = audioService.getPosition();
					if (position > 0) {
						seekBar.setProgress(position);
						setCurrentTime(position);
					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}
				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000);
				}
			}
		}

	};
	/**
	 * Context menu item ids, added by addMenuItem and dispatched in onContextItemSelected. They
	 * must stay distinct from each other.
	 */
	private static final int MENU_ID_PLAY = 15;
	private static final int MENU_ID_PAUSE = 16;
	private static final int MENU_ID_STOP = 17;
	private static final int MENU_ID_REWIND = 18;
	private static final int MENU_ID_STREAM = 14;
	private static final int MENU_ID_DOWNLOAD = 12;
	private static final int MENU_ID_DOWNLOAD_AND_PLAY = 11;
	private static final int MENU_ID_CANCEL_DOWNLOAD = 13;
	private static final int MENU_ID_DELETE = 19;

	/**
	 * Flips the current time view between visible and invisible on each tick while paused.
	 * stopBlinking makes it visible again.
	 */
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {

		public void run() {
			if (currentTimeText != null) {
				currentTimeText.setVisibility(timeVisible ? View.VISIBLE : View.INVISIBLE);
				timeVisible = !timeVisible;
			}
		}

	});
	/**
	 * Created once per activity and shared by the play and pause buttons and the buttons area,
	 * which updatePlayButtons switches between them.
	 */
	private Podcast24923_Episode.PlayClickListener playListener = new Podcast24923_Episode.PlayClickListener();
	private Podcast24923_Episode.PauseClickListener pauseListener = new Podcast24923_Episode.PauseClickListener();
}
