/*
 * Shows one episode of a podcast playlist and lets the user play, pause, stream, download or
 * delete it. onStart loads the playlist, binds to AudioService and AudioCacheService and registers
 * three local broadcast receivers; onStop saves the cache, unbinds and unregisters them. The
 * shared state is the playlist and trackIndex. getCurrentFile turns them into the URI that every
 * receiver and menu compares against. Broadcasts, service callbacks, clicks and menu choices all
 * end in the same helpers: updateStatusText, updateControlButtons, setupSeekBar and
 * updateDownloadMenu. Those helpers keep the status text, seek bar, buttons and menus in step with
 * the services.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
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

public class Podcast24839_Episode extends AndromoActivity
{
	/**
	 * Stays -1 until onCreate resolves it with AppUtils.getActivityIndex; it is used only to build
	 * the analytics label in showTrack.
	 */
	int podcastId = -1;

	/**
	 * Static, so it is shared by every instance. onPrepareOptionsMenu and onCreateContextMenu read
	 * it to decide whether download entries may appear; updateDownloadMenu does not consult it.
	 */
	private static boolean downloadEnabled = true;

	/**
	 * Receives the audio service broadcasts registered in onStart. Play-state changes update the
	 * controls only when the broadcast is about this activity's player type and about the track
	 * shown here; for any other track the controls are reset to a stopped look.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive( Context context, Intent intent )
		{
			String action = intent.getAction();

			if ( "uk.dralarix.gospel.sermons.christian.podcasts.broadcast.STATE_CHANGED".equals( action ) )
			{
				String state = intent.getStringExtra( "uk.dralarix.gospel.sermons.christian.podcasts.extra.STATE" );
				int playerType = intent.getIntExtra( "uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 0 );
				AudioItem currentItem = (AudioItem) intent.getParcelableExtra( "uk.dralarix.gospel.sermons.christian.podcasts.extra.CURRENT_ITEM" );

				// All five checks must hold. Player type 2 is the value this activity puts into
				// every PLAY and START intent. The playlist's current index must equal the shown
				// track, and the broadcast item must match that playlist item.
				if ( playerType == 2 &&
					 playlist != null &&
					 currentItem != null &&
					 playlist.getCurrentIndex() == trackIndex &&
					 currentItem.isSameAs( playlist.getCurrentItem() ) )
				{
					// The STATE extra must hold the exact name of a PlaybackState constant; a null
					// or unknown name makes Enum.valueOf throw before any view is touched.
					AudioService.PlaybackState ps = AudioService.PlaybackState.valueOf( state );

					updateControlButtons( ps == AudioService.PlaybackState.Playing );

					CacheItem.CacheStatus cs;

					// setupSeekBar re-reads duration and position from the service and, while
					// playing, schedules progressUpdater. startBlink stops the blink timer and
					// leaves the time visible. The cache status wins over PLAYING unless it is
					// NONE; for example, a file the cache marks DOWNLOADED shows DOWNLOADED.
					if ( ps == AudioService.PlaybackState.Playing )
					{
						setupSeekBar();
						startBlink();
						cs = resolveCacheStatus( getCurrentFile(), CacheItem.CacheStatus.PLAYING );
						updateStatusText( cs );
					}
					else if ( ps == AudioService.PlaybackState.Paused )
					{
						// stopBlink starts the blink timer, so the current time flashes while
						// paused. PAUSED is shown directly, without asking the cache.
						stopBlink();
						cs = CacheItem.CacheStatus.PAUSED;
						updateStatusText( cs );
					}
					else if ( ps == AudioService.PlaybackState.Stopped )
					{
						// The seek bar and time return to 0:00; the status falls back to STOPPED
						// only when the cache has no status for this file.
						resetProgress();
						startBlink();
						cs = resolveCacheStatus( getCurrentFile(), CacheItem.CacheStatus.STOPPED );
						updateStatusText( cs );
					}
					else if ( ps == AudioService.PlaybackState.Preparing )
					{
						// Preparing only shows "buffering" when the item is downloadable and the
						// cache has no local copy; local files keep their current status text.
						startBlink();

						if ( playlist != null )
						{
							AudioItem ai = playlist.getItem( trackIndex );

							if ( ai != null && ai.isDownloadable() )
							{
								if ( cacheService == null || !cacheService.hasLocalFile( ai.uri ) )
								{
									// Show a "buffering" message when preparing a streamable file.
									setStatusMessage( getString( R.string.buffering ) );
								}
							}
						}
					}

					// If this track has started playing, update the go-to-current-track option.

					if ( AudioService.PlaybackState.valueOf( state ) == AudioService.PlaybackState.Playing )
					{
						// After a track starts, the go-to-current-track menu entry may need to
						// appear or disappear.
						updateGotoCurrentItem();
					}
				}
				else
				{
					// The state change is not for the track shown here; reset the controls.

					resetProgress();
					// Showing the play button here means the pause button belongs only to the
					// shown track.
					updateControlButtons( false );
					startBlink();
				}
			}
			else if ( "uk.dralarix.gospel.sermons.christian.podcasts.broadcast.POSITION_CHANGED".equals( action ) )
			{
				// POSITION_CHANGED carries the file URI under FILE; it is ignored unless it equals
				// the shown track's URI.
				String file = intent.getStringExtra( "uk.dralarix.gospel.sermons.christian.podcasts.extra.FILE" );

				if ( isCurrentFile( file ) )
				{
					int position = intent.getIntExtra( "uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_POSITION", 0 );

					if ( getSeekBar() != null )
					{
						// getSeekBar found or cached the view, so seekBar is non-null on this
						// line.
						seekBar.setProgress( position );
						setCurrentTimeText( TimeFormatter.format( position ) );
					}

					if ( cacheService != null )
					{
						// The position is also stored per file in the cache, so
						// restoreCachedProgress can show it after leaving and coming back.
						cacheService.setProgress( file, position );
					}
				}
			}
			else if ( "uk.dralarix.gospel.sermons.christian.podcasts.broadcast.NOW_PLAYING_TEXT_CHANGED".equals( action ) )
			{
				// Title text changes don't update the metadata shown here.
			}
			else if ( "uk.dralarix.gospel.sermons.christian.podcasts.broadcast.TRACK_CHANGED".equals( action ) )
			{
				// TRACK_INDEX defaults to -1 when absent. The activity follows the service to the
				// new track only when the service holds this activity's playlist.
				int currentIndex = intent.getIntExtra( "uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", -1 );

				// Only show the track if it is not already the one shown.

				if ( currentIndex != trackIndex && isPlaylistActive() )
				{
					showTrack( currentIndex );
				}
			}
			else if ( "uk.dralarix.gospel.sermons.christian.podcasts.broadcast.ERROR".equals( action ) )
			{
				// A player error is reported only while the audio service is bound.
				if ( audioService != null )
				{
					updateStatusText( CacheItem.CacheStatus.ERROR );
				}
			}
		}
	}

	/**
	 * Receives the cache service broadcasts registered in onStart. Every per-file event is dropped
	 * unless its URI is non-empty and equals getCurrentFile(). Because of that, the empty string
	 * returned when no track is shown never matches.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive( Context context, Intent intent )
		{
			String action = intent.getAction();

			if ( "uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.LOADED".equals( action ) )
			{
				String source = intent.getStringExtra( "uk.dralarix.gospel.sermons.christian.podcasts.extra.FILENAME" );

				if ( source != null )
				{
					// These are the same two cache file names that cacheConnection and onStart
					// pass to selectCache and loadAndMerge.
					if ( source.equals( "audio_cache.dat" ) || source.equals( "Podcast24839_cache.dat" ) )
					{
						updateDownloadMenu();
					}
				}
			}
			else if ( "uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADING".equals( action ) )
			{
				String fromUri = intent.getStringExtra( "uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI" );

				if ( fromUri != null && fromUri.length() > 0 )
				{
					if ( fromUri.equals( getCurrentFile() ) )
					{
						updateDownloadMenu();
					}
				}
			}
			else if ( "uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADED".equals( action ) ||
					  "uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ALREADY_IN_CACHE".equals( action ) )
			{
				// DOWNLOADED and ALREADY_IN_CACHE are handled alike: the progress bar is hidden,
				// the menu is refreshed and DOWNLOADED is shown.
				String fromUri = intent.getStringExtra( "uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI" );

				if ( fromUri != null && fromUri.length() > 0 )
				{
					if ( fromUri.equals( getCurrentFile() ) )
					{
						hideDownloadProgress();
						updateDownloadMenu();
						updateStatusText( CacheItem.CacheStatus.DOWNLOADED );

						if ( fromUri != null && cacheService != null && playlist != null )
						{
							// -1 stands for no audio service on this track. With a position, it is
							// saved together with the DOWNLOADED status. Without one, only the
							// status changes.
							int pos = ( isThisTrackPlaying() ? audioService.getPosition() : -1 );

							if ( pos != -1 )
							{
								cacheService.setProgressWithStatus( fromUri, pos, CacheItem.CacheStatus.DOWNLOADED );
							}
							else
							{
								cacheService.setStatus( fromUri, CacheItem.CacheStatus.DOWNLOADED );
							}
						}
					}
				}
			}
			else if ( "uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DELETED".equals( action ) )
			{
				String fromUri = intent.getStringExtra( "uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI" );

				if ( fromUri != null && fromUri.length() > 0 )
				{
					if ( fromUri.equals( getCurrentFile() ) )
					{
						// The "deleted" message stays for 4500 ms. Then the runnable below
						// replaces it with the live playback state or, failing that, the cache
						// status.
						setStatusMessage( context.getString( R.string.status_deleted ) );

						if ( handler != null )
						{
							// The runnable reads audioService and cacheService when it runs, not
							// when it is posted, because either may have been unbound during the
							// delay.
							handler.postDelayed( new Runnable()
							{
								@Override
								public void run()
								{
									if ( audioService != null )
									{
										if ( audioService.isPlaying() )
										{
											updateStatusText( CacheItem.CacheStatus.PLAYING );
										}
										else if ( audioService.isPaused() )
										{
											updateStatusText( CacheItem.CacheStatus.PAUSED );
										}
										else if ( cacheService != null )
										{
											updateStatusText( cacheService.getStatus( getCurrentFile() ) );
										}
									}
									else if ( cacheService != null )
									{
										updateStatusText( cacheService.getStatus( getCurrentFile() ) );
									}

									updateDownloadMenu();
								}
							}, 4500 );
						}

						// The long toast is shown right away, alongside the temporary status
						// message.
						Toast.makeText( Podcast24839_Episode.this,
							context.getString( R.string.downloaded_file_deleted ),
							Toast.LENGTH_LONG ).show();
					}
				}
			}
			else if( "uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.CANCELLED".equals( action ) )
			{
				String fromUri = intent.getStringExtra( "uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI" );

				if ( fromUri != null && fromUri.length() > 0 )
				{
					if ( fromUri.equals( getCurrentFile() ) )
					{
						// A cancelled download shows CANCELLED and re-evaluates which download
						// menu entries apply.
						updateStatusText( CacheItem.CacheStatus.CANCELLED );
						updateDownloadMenu();
					}
				}
			}
			else if ( "uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ERROR".equals( action ) )
			{
				String fromUri = intent.getStringExtra( "uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI" );

				if ( fromUri != null && fromUri.length() > 0 )
				{
					if ( fromUri.equals( getCurrentFile() ) )
					{
						// A non-empty error text is shown through the error_message format;
						// otherwise the generic ERROR label is used.
						String errorMessage = intent.getStringExtra( "uk.dralarix.gospel.sermons.christian.podcasts.extra.ERROR_MESSAGE" );

						if ( errorMessage != null && errorMessage.length() > 0 )
						{
							setStatusMessage( context.getString( R.string.error_message, errorMessage ) );
						}
						else
						{
							updateStatusText( CacheItem.CacheStatus.ERROR );
						}

						updateDownloadMenu();
					}
				}
			}
			else if ( "uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.STATUS_CHANGE".equals( action ) )
			{
				// STATUS_CHANGE carries the URI under the FILE key, not FROM_URI like the other
				// cache events.
				String fromUri = intent.getStringExtra( "uk.dralarix.gospel.sermons.christian.podcasts.extra.FILE" );

				if ( fromUri != null && fromUri.length() > 0 )
				{
					if ( fromUri.equals( getCurrentFile() ) )
					{
						String statusString = intent.getStringExtra( "uk.dralarix.gospel.sermons.christian.podcasts.extra.STATUS" );

						if ( statusString != null )
						{
							// STATUS must name a CacheStatus constant, or valueOf throws.
							CacheItem.CacheStatus status = CacheItem.CacheStatus.valueOf( statusString );
							updateStatusText( status );
							updateDownloadMenu();
						}
					}
				}
			}
		}
	}

	/**
	 * Receives file downloader broadcasts for the shown track and turns progress, cancel and error
	 * events into status text, the progress bar and menu visibility.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if( "uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.PROGRESS".equals( action ) )
			{
				String fromUri = intent.getStringExtra( "uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI" );

				if ( fromUri != null && fromUri.length() > 0 )
				{
					if ( fromUri.equals( getCurrentFile() ) )
					{
						long downloadedBytes = intent.getLongExtra( "uk.dralarix.gospel.sermons.christian.podcasts.extra.PROGRESS_BYTES", 0 );
						// Both extras default to 0. A total of 0 or less means the size is
						// unknown, so the else branch shows only the downloaded amount and leaves
						// the bar as it is.
						long totalBytes = intent.getLongExtra( "uk.dralarix.gospel.sermons.christian.podcasts.extra.TOTAL_BYTES", 0 );

						if ( totalBytes > 0 )
						{
							String statusMessage = TimeFormatter.formatProgress( context, downloadedBytes, totalBytes,
								context.getString( R.string.downloading_x_of_y_bytesize ) );
							setStatusMessage( statusMessage );

							// Both byte counts go through the same TimeFormatter.toProgressUnits
							// conversion, so the max and the progress share one unit.
							int downloadKB = TimeFormatter.toProgressUnits( downloadedBytes );
							int totalKB = TimeFormatter.toProgressUnits( totalBytes );

							if ( downloadProgress ==  null )
							{
								downloadProgress = (ProgressBar) findViewById( R.id.download_progress );
							}

							if ( downloadProgress != null )
							{
								downloadProgress.setMax( totalKB );
								downloadProgress.setProgress( downloadKB );
								// The bar stays visible while the converted downloaded amount is
								// below the total. Once they are equal, for example 512 of 512, it
								// is hidden.
								downloadProgress.setVisibility( ( downloadKB < totalKB ) ? View.VISIBLE : View.GONE );
							}
						}
						else
						{
							String statusMessage = TimeFormatter.formatProgress( context, downloadedBytes,
								context.getString( R.string.downloading_x_bytesize ) );
							setStatusMessage( statusMessage );
						}

						// Called on every progress event so that download and cancel entries
						// follow the cache status during the download.
						updateDownloadMenu();
					}
				}
			}
			else if( "uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.CANCELLED".equals( action ) )
			{
				String fromUri = intent.getStringExtra( "uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI" );

				if ( fromUri != null && fromUri.length() > 0 )
				{
					if ( fromUri.equals( getCurrentFile() ) )
					{
						updateStatusText( CacheItem.CacheStatus.CANCELLED );
						// Cancel and error events both hide the progress bar, because no further
						// PROGRESS event will hide it.
						hideDownloadProgress();
						updateDownloadMenu();
					}
				}
			}
			else if ( "uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.ERROR".equals( action ) )
			{
				String fromUri = intent.getStringExtra( "uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI" );

				if ( fromUri != null && fromUri.length() > 0 )
				{
					if ( fromUri.equals( getCurrentFile() ) )
					{
						String errorMessage = intent.getStringExtra( "uk.dralarix.gospel.sermons.christian.podcasts.extra.ERROR_MESSAGE" );

						if ( errorMessage != null && errorMessage.length() > 0 )
						{
							setStatusMessage( context.getString( R.string.error_message, errorMessage ) );
						}
						else
						{
							updateStatusText( CacheItem.CacheStatus.ERROR );
						}

						hideDownloadProgress();
						updateDownloadMenu();
					}
				}
			}
		}
	}

	/**
	 * Plays with playbackMode, which onStart reads from preferences. So a plain click may stream
	 * or download, depending on that setting and on whether the file is cached.
	 */
	final class PlayClickListener implements View.OnClickListener
	{
		@Override
		public final void onClick( View v )
		{
			playEpisode( playbackMode );

			Analytics.logEvent("Podcast Episode", "Play", "Podcast24839");
		}
	}
	/**
	 * One instance per activity. updateControlButtons swaps buttonsView between this listener and
	 * pauseClickListener.
	 */
	private PlayClickListener playClickListener = new PlayClickListener();

	/**
	 * Pausing is delegated to pausePlayback, which does nothing unless the service is on this
	 * playlist and track.
	 */
	final class PauseClickListener implements View.OnClickListener
	{
		@Override
		public final void onClick( View v )
		{
			pausePlayback();
		}
	}
	private PauseClickListener pauseClickListener = new PauseClickListener();

	/**
	 * Index of the shown playlist item, or -1 when none is shown. It is saved under "Track" and
	 * read back in onCreate. getCurrentFile, the menus and every receiver filter depend on it.
	 */
	private int trackIndex = -1;
	/**
	 * True in this class, so onCreateOptionsMenu keeps the share item and shows it as an action.
	 */
	private boolean showShareOption = true;


	@Override
	protected final boolean isHomeActivity ()
	{
		return true;
	}


	/**
	 * A color of -1 leaves the background untouched; otherwise the controls bar and the header get
	 * it. The decoration color always goes through applyTintColor.
	 */
	@Override
	protected final void applyThemeColors (int color, int decorationColor)
	{
		if (color != -1)
		{
			backgroundColor = color;

			LinearLayout layout = (LinearLayout) findViewById (R.id.music_controls);
			if (layout != null)
			{
				layout.setBackgroundColor (backgroundColor);
			}

			layout = (LinearLayout) findViewById (R.id.episode_header);
			if (layout != null)
			{
				layout.setBackgroundColor (backgroundColor);
			}
		}

		applyTintColor (decorationColor);
	}


	/**
	 * With -1, the tint comes from the text color of the toolbar_theme attribute. When that
	 * attribute does not resolve, tintColor keeps its previous value, which starts at the field's
	 * default. The result is applied to both button icons and all five text views.
	 */
	private void applyTintColor (int color)
	{
		if (color == -1)
		{
			// Take the tint from the toolbar theme, if there is one.
			int themeResId = ThemeUtils.resolveAttribute (this, R.attr.toolbar_theme);
			if (themeResId != 0)
			{
				color = ThemeUtils.getTextColor (ThemeUtils.getThemedContext (this, themeResId));
				tintColor = color;
			}
		}
		else
		{
			tintColor = color;
		}

		ImageView image = (ImageView) findViewById (R.id.play);
		if (image != null)
		{
			// SRC_IN replaces the icon's colors with the tint while keeping the icon's alpha
			// shape.
			image.setColorFilter (tintColor, PorterDuff.Mode.SRC_IN);
		}

		image = (ImageView) findViewById (R.id.pause);
		if (image != null)
		{
			image.setColorFilter (tintColor, PorterDuff.Mode.SRC_IN);
		}

		TextView text = (TextView) findViewById (R.id.time_current);
		if (text != null)
		{
			text.setTextColor (tintColor);
		}

		text = (TextView) findViewById (R.id.status_text);
		if (text != null)
		{
			text.setTextColor (tintColor);
		}

		text = (TextView) findViewById (R.id.time_total);
		if (text != null)
		{
			text.setTextColor (tintColor);
		}

		text = (TextView) findViewById (R.id.track_text);
		if (text != null)
		{
			text.setTextColor (tintColor);
		}

		text = (TextView) findViewById (R.id.date_text);
		if (text != null)
		{
			text.setTextColor (tintColor);
		}
	}


	/**
	 * Static, so every instance shares one gate; shouldShowAds asks it with the key "none".
	 */
	private static AdGate adGate = new AdGate();

	// Audio play mode (stream or cache).
	private PlayMode playbackMode = PlayMode.STREAM;

	/**
	 * Created with the activity; it only delays the status restore after a DELETED broadcast.
	 */
	private final Handler handler = new Handler();

	/**
	 * The visibility the next blink tick will apply; the runnable flips it after each tick.
	 */
	private boolean blinkVisible;

	// Toggles the current time text on and off while blinking.
	private BlinkTimer blinkTimer = new BlinkTimer( new Runnable()
	{
		@Override
		public void run()
		{
			if ( currentTimeText != null )
			{
				currentTimeText.setVisibility( blinkVisible ? View.VISIBLE : View.INVISIBLE );
				blinkVisible = !blinkVisible;
			}
		}
	} );

	/**
	 * The view fields are looked up lazily by their helpers. onStop clears statusText and seekBar
	 * so that they are found again after the activity restarts.
	 */
	private SeekBar seekBar;
	private TextView statusText;
	private TextView currentTimeText;
	private TextView totalTimeText;
	private ProgressBar downloadProgress;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private View buttonsView;

	private int backgroundColor;
	private int tintColor = 0xdfffffff;

	/**
	 * Set in onCreate; all three receivers are registered and unregistered through it, so they
	 * only see broadcasts sent through the local broadcast manager.
	 */
	private LocalBroadcastManager broadcastManager;

	/**
	 * Comes from Podcast24839_PlaylistManager, or is replaced by the service's own instance when
	 * isSamePlaylist holds. In the second case getCurrentIndex reflects what the service is
	 * playing.
	 */
	private Playlist playlist;
	/**
	 * These stay null until onCreateOptionsMenu inflates the menu; every visibility helper checks
	 * for null first.
	 */
	private MenuItem gotoCurrentItem;
	private MenuItem downloadItem;
	private MenuItem cancelDownloadItem;
	private MenuItem deleteItem;

	private AudioService audioService;
	private boolean audioServiceConnected;
	/**
	 * Set before bindService so that onStart and startPlaybackService do not bind twice while a
	 * connection is pending. onStop clears it.
	 */
	private boolean audioBindRequested;
	private AudioServiceReceiver audioReceiver;

	private AudioCacheService cacheService;
	private boolean cacheServiceConnected;
	private boolean cacheBindRequested;
	private AudioCacheServiceReceiver cacheReceiver;

	private FileDownloaderReceiver fileDownloadReceiver;

	/**
	 * Runs once the audio service binding completes. It reconciles this activity's playlist with
	 * the service's and then refreshes the seek bar, menu and blink state.
	 */
	private ServiceConnection audioConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected( ComponentName className, IBinder service )
		{
			// If the reference in the binder returns null, the method returns at once and
			// audioServiceConnected stays false.
			audioService = (AudioService) ( (ServiceBinder) service ).serviceRef.get();

			if ( audioService == null )
			{
				return;
			}

			audioServiceConnected = true;

			setupSeekBar();

			if ( playlist != null )
			{
				Playlist serviceList = audioService.getPlaylist();

				// An empty service is handed this playlist and marked player type 2, so later
				// STATE_CHANGED broadcasts pass the receiver's type check.
				if ( serviceList == null || serviceList.size() == 0 )
				{
					// The service has no playlist yet; give it ours.

					audioService.setPlaylist( playlist );
					audioService.playerType = 2;
				}
				else if ( playlist.isSamePlaylist( serviceList ) )
				{
					// The service's instance is adopted, so playlist.getCurrentIndex() follows the
					// service from here on.
					playlist = serviceList;
				}
				else
				{
					// Leave the service's playlist alone while it is preparing, playing or paused.

					if ( !( serviceList.playbackState == AudioService.PlaybackState.Preparing ||
						 	serviceList.playbackState == AudioService.PlaybackState.Playing ||
						 	serviceList.playbackState == AudioService.PlaybackState.Paused ) )
					{
						audioService.setPlaylist( playlist );
						audioService.playerType = 2;
					}
				}

				// The go-to-current-track visibility depends on the service's playlist, so the
				// menu is rebuilt.
				supportInvalidateOptionsMenu();

				// Update the user interface in case we are showing a track that is paused.

				if ( audioService != null &&
					 playlist.getCurrentIndex() == trackIndex &&
					 audioService.state == AudioService.PlaybackState.Paused )
				{
					AudioItem ai = playlist.getCurrentItem();

					if ( ai != null && ai.isSameAs( audioService.getCurrentItem() ) )
					{
						stopBlink();
					}
				}
			}
			else
			{
				// Without a playlist of our own, take the service's podcast playlist if it
				// belongs to this activity.

				Playlist serviceList = audioService.getPlaylist();

				if ( serviceList != null && serviceList.size() > 0 )
				{
					if ( audioService.getPlayerType () == 2 )
					{
						String activityName = getClass ().getName ();
						// The service playlist is adopted when it records this exact class name,
						// or an owner name contained in the class name; showTrack then jumps to
						// the service's current index.
						if ( activityName.equals( serviceList.activityClassName ) || activityName.contains( serviceList.ownerName ) )
						{
							playlist = serviceList;
							showTrack( playlist.getCurrentIndex() );
						}
					}
				}
			}
		}

		@Override
		public final void onServiceDisconnected( ComponentName componentName )
		{
			// Only the connection state is cleared; UI views keep their last values until the next
			// broadcast or sync.
			audioServiceConnected = false;
			audioService = null;
		}
	};

	/**
	 * Runs once the cache service binding completes. It selects the shared cache file, merges this
	 * podcast's file into it, then restores status, progress and menu for the shown track.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected( ComponentName className, IBinder service )
		{
			cacheService = (AudioCacheService) ( (ServiceBinder) service ).serviceRef.get();
			cacheServiceConnected = true;

			if ( cacheService != null )
			{
				// This order is also used in onStart: select audio_cache.dat first, then merge
				// Podcast24839_cache.dat into it.
				cacheService.selectCache( "audio_cache.dat" );
				cacheService.loadAndMerge( "Podcast24839_cache.dat" );

				// Update the status message for the currently selected track. Please note
				// that the audio service may be playing something else right now.

				if ( playlist != null )
				{
					AudioItem ai = playlist.getItem( trackIndex );

					if ( ai != null )
					{
						updateStatusFor( ai.uri );

						// The service counts as playing this track when it holds the same playlist
						// and its trackIndex matches. Its live position then comes from
						// setupSeekBar and broadcasts, not from the cache.
						boolean playingThisTrack = ( audioService != null &&
													 playlist.isSamePlaylist( audioService.getPlaylist() ) &&
													 audioService.trackIndex == trackIndex );

						if ( !playingThisTrack )
						{
							// The audio service is not playing this track, so restore the cached position.

							restoreCachedProgress( ai.uri );
						}
					}

					// Download entries depend on hasLocalFile, which can only be answered now that
					// cacheService is set.
					updateDownloadMenu();
				}
			}
		}

		@Override
		public final void onServiceDisconnected( ComponentName componentName )
		{
			cacheServiceConnected = false;
			cacheService = null;
		}
	};

	/**
	 * Polls the bound service for the shown track's position. It reposts itself every 1000 ms only
	 * while the service is playing, so a pause or stop ends the chain after one more update.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			if ( seekBar != null && audioService != null )
			{
				if ( audioService.isPlaying() || audioService.isPaused() )
				{
					// Ensure that the audio service is playing or paused, and getting a position value.

					boolean isCurrentPlaylist = ( playlist != null && playlist.isSamePlaylist( audioService.getPlaylist() ) );
					// The position is applied only when the service holds this playlist at this
					// index; otherwise the bar keeps its cached value.
					boolean isCurrentTrack = ( isCurrentPlaylist && audioService.trackIndex == trackIndex );

					if ( isCurrentTrack )
					{
						int position = audioService.getPosition();

						// A position of 0 or less shows 0:00; for example, 65000 becomes whatever
						// TimeFormatter.format gives for that value.
						if ( position > 0 )
						{
							seekBar.setProgress( position );
							setCurrentTimeText( TimeFormatter.format( position ) );
						}
						else
						{
							seekBar.setProgress( 0 );
							setCurrentTimeText( "0:00" );
						}
					}

					if ( audioService.isPlaying() )
					{
						// Keep updating once per second until playing has stopped.
						seekBar.postDelayed( progressUpdater, 1000 );
					}
				}
			}
		}
	};

	/**
	 * Fills the episode views for one playlist index and makes it the shown track. An index whose
	 * item is null is ignored and trackIndex stays unchanged. After the text views, it refreshes
	 * status, download progress, duration, cached position, menus and finally the live player
	 * state.
	 */
	private void showTrack( int index )
	{
		if ( playlist != null )
		{
			AudioItem ai = playlist.getItem( index );

			if ( ai != null )
			{
				trackIndex = index;

				String title = ai.title;
				String subtitle = ai.description;
				String artist = "";
				String date = "";

				if ( ai.date != null && ai.date.length() > 0 )
				{
					// A parseable date becomes a relative span at minute resolution, with
					// abbreviated units and month. A string DateParser cannot parse is shown as it
					// is.
					Date d = DateParser.parse( ai.date );
					Date now = new Date();

					if ( d != null )
					{
						CharSequence cs = DateUtils.getRelativeTimeSpanString( d.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH );
						date = cs.toString();
					}
					else
					{
						date = ai.date;
					}
				}

				TextView text = (TextView) findViewById( R.id.title_text );

				if ( text != null )
				{
					text.setText( title );
				}

				text = (TextView) findViewById( R.id.track_text );

				if ( trackIndex != -1 && playlist != null )
				{
					// The number uses the 1-based position and the playlist size; index 0 of a
					// 12-item playlist passes 1 and 12 to x_of_y.
					String numberText = getString( R.string.x_of_y, trackIndex + 1, playlist.size() );

					if ( text != null )
					{
						text.setText( numberText );
						text.setVisibility( View.VISIBLE );
					}
				}
				else
				{
					if ( text != null )
					{
						text.setVisibility( View.GONE );
					}
				}

				text = (TextView) findViewById( R.id.date_text );

				if ( date != null && date.length() > 0 )
				{
					if ( text != null )
					{
						text.setText( date );
						text.setVisibility( View.VISIBLE );
					}
				}
				else
				{
					if ( text != null )
					{
						text.setVisibility( View.GONE );
					}
				}

				text = (TextView) findViewById( R.id.description_text );

				if ( text != null )
				{
					// A null description shows the no_description text, while an empty one shows
					// empty.
					if ( subtitle == null )
					{
						text.setText( getString( R.string.no_description ) );
					}
					else
					{
						text.setText( subtitle );
					}
				}

				// If there is no artist information, don't display the artist.
				TextView artistHeading = (TextView) findViewById( R.id.artist_heading );
				View artistLine = findViewById( R.id.artist_line );
				text = (TextView) findViewById( R.id.artist_text );

				if ( artist.length() > 0 )
				{
					if ( artistHeading != null )
					{
						artistHeading.setVisibility( View.VISIBLE );
					}

					if ( artistLine != null )
					{
						artistLine.setVisibility( View.VISIBLE );
					}

					if ( text != null )
					{
						text.setText( artist );
						text.setVisibility( View.VISIBLE );
					}
				}
				else
				{
					if ( artistHeading != null )
					{
						artistHeading.setVisibility( View.GONE );
					}

					if ( artistLine != null )
					{
						artistLine.setVisibility( View.GONE );
					}

					if ( text != null )
					{
						text.setVisibility( View.GONE );
					}
				}

				// The cache status is shown first; syncPlayerState at the end can overwrite it
				// with the live service state.
				updateStatusFor( ai.uri );

				if ( !isDownloading( ai.uri ) )
				{
					// The progress bar is hidden unless the cache reports this URI as DOWNLOADING,
					// so a bar left over from another track disappears.
					hideDownloadProgress();
				}

				// Check if we have valid progress on this track.

				if ( ai.duration > 0 )
				{
					setTotalTimeText( TimeFormatter.formatSeconds( ai.duration ) );

					if ( getSeekBar() != null )
					{
						seekBar.setMax( ai.duration * 1000 ); // convert to msecs
					}
				}
				// Restores the stored position after the max is set, so that the progress fits
				// within the new range.
				restoreCachedProgress( ai.uri );

				updateGotoCurrentItem();

				updateDownloadMenu();
				// Runs last so the buttons, blink and status reflect the service, which may be
				// playing this track.
				syncPlayerState();

				// Report on analytics.

				Analytics.logEvent("Podcast (" + AppUtils.getActivityName(this, podcastId) + ")", "Show Track", title);
			}
		}
	}

	// Shows the go-to-current-track option only when another track of this playlist is active.

	private void updateGotoCurrentItem()
	{
		// The go-to-current-track entry shows only when a service is bound, a track is shown, this
		// playlist is the service's, and the playlist's current index differs from trackIndex. The
		// menu is invalidated only when the visibility actually changes.
		if ( gotoCurrentItem != null )
		{
			boolean currentItemVisible = gotoCurrentItem.isVisible();
			boolean playListIsVisible = ( audioService != null && trackIndex != -1 && isPlaylistActive() && !isCurrentTrack() );

			if ( currentItemVisible != playListIsVisible )
			{
				gotoCurrentItem.setVisible( playListIsVisible );
				supportInvalidateOptionsMenu();
			}
		}
	}

	/**
	 * Updates visibility of download, cancel and delete for the shown track and invalidates the
	 * menu at most once, only if some item changed. Without a cache service or playlist, all three
	 * are hidden.
	 */
	private void updateDownloadMenu()
	{
		boolean invalidate = false;

		if ( cacheService == null || playlist == null )
		{
			if ( downloadItem != null && downloadItem.isVisible() )
			{
				downloadItem.setVisible( false );
				invalidate = true;
			}

			if ( cancelDownloadItem != null && cancelDownloadItem.isVisible() )
			{
				cancelDownloadItem.setVisible( false );
				invalidate = true;
			}

			if ( deleteItem != null && deleteItem.isVisible() )
			{
				deleteItem.setVisible( false );
				invalidate = true;
			}
		}
		else
		{
			String fileUri = getCurrentFile();
			AudioItem ai = playlist.getItem( trackIndex );
			// Download and cancel are possible only for a downloadable item that has no local copy
			// yet.
			boolean show = ( ai != null && ai.isDownloadable() && !cacheService.hasLocalFile( fileUri ) );

			if ( downloadItem != null )
			{
				// Download also needs canStartDownload, so it stays hidden while the file is
				// queued, downloading, downloaded or playing.
				boolean shouldShow = ( show && canStartDownload( fileUri ) );
				boolean visible = ( downloadItem.isVisible() );
				if ( visible != shouldShow )
				{
					downloadItem.setVisible( shouldShow );
					invalidate = true;
				}
			}

			if ( cancelDownloadItem != null )
			{
				// Here cancel follows only DOWNLOADING; onPrepareOptionsMenu also shows it for
				// QUEUED.
				boolean shouldShow = ( show && isDownloading( fileUri ) );
				boolean visible = ( cancelDownloadItem.isVisible() );
				if ( visible != shouldShow )
				{
					cancelDownloadItem.setVisible( shouldShow );
					invalidate = true;
				}
			}

			if ( deleteItem != null )
			{
				// Delete appears exactly when the cache holds a local copy of a downloadable item.
				boolean shouldShow = ( ai != null && ai.isDownloadable() && cacheService.hasLocalFile( getCurrentFile() ) );
				boolean visible = ( deleteItem.isVisible() );
				if ( visible != shouldShow )
				{
					deleteItem.setVisible( shouldShow );
					invalidate = true;
				}
			}
		}

		if ( invalidate )
		{
			supportInvalidateOptionsMenu();
		}
	}

	// Ensures that the user can see if the audio is playing or stopped.

	private void syncPlayerState()
	{
		// Reads the state straight from the bound service and applies the same display rules as
		// the STATE_CHANGED broadcast. Without a service it does nothing.
		if ( audioService != null )
		{
			updateControlButtons( audioService.isPlaying() );

			AudioService.PlaybackState ps = audioService.getState();
			CacheItem.CacheStatus cs;

			if ( ps == AudioService.PlaybackState.Playing )
			{
				setupSeekBar();
				startBlink();

				cs = resolveCacheStatus( getCurrentFile(), CacheItem.CacheStatus.PLAYING );
				updateStatusText( cs );
			}
			else if ( ps == AudioService.PlaybackState.Paused )
			{
				stopBlink();
				cs = CacheItem.CacheStatus.PAUSED;
				updateStatusText( cs );
			}
			else if ( ps == AudioService.PlaybackState.Stopped )
			{
				resetProgress();
				startBlink();
				cs = resolveCacheStatus( getCurrentFile(), CacheItem.CacheStatus.STOPPED );
				updateStatusText( cs );
			}
			else if ( ps == AudioService.PlaybackState.Preparing )
			{
				startBlink();

				// Show a "buffering" message when preparing a streamable file.

				if ( playlist != null )
				{
					AudioItem ai = playlist.getItem( trackIndex );

					if ( ai != null && ai.isDownloadable() )
					{
						if ( cacheService == null || !cacheService.hasLocalFile( ai.uri ) )
						{
							setStatusMessage( getString( R.string.buffering ) );
						}
					}
				}
			}
		}
	}

	/**
	 * Finds the seek bar if needed and puts bar and time back to zero; the service position is not
	 * touched.
	 */
	private void resetProgress()
	{
		if ( seekBar == null )
		{
			seekBar = (SeekBar) findViewById( R.id.seekbar );
		}

		if ( seekBar != null )
		{
			seekBar.setProgress( 0 );
		}

		setCurrentTimeText( "0:00" );
	}

	/**
	 * Always re-finds the seek bar, then picks the position source. With a prepared service on
	 * this exact track it uses the service's duration and position. Otherwise it uses the cached
	 * progress for the shown item. It then installs the user-seek listener and sets the play/pause
	 * buttons. It does nothing without a bound audio service.
	 */
	private void setupSeekBar()
	{
		seekBar = (SeekBar) findViewById( R.id.seekbar );

		if ( seekBar != null && audioService != null )
		{
			boolean currentPlaylist = ( playlist != null && playlist.isSamePlaylist( audioService.getPlaylist() ) );
			boolean currentTrack = ( currentPlaylist && audioService.trackIndex == trackIndex );

			if ( audioService.isPrepared() && currentTrack )
			{
				// Ensure the seek bar and positions are initialised correctly.

				seekBar.setMax( audioService.getDuration() );
				int position = audioService.getPosition();

				if ( position > 0 )
				{
					seekBar.setProgress( position );
					setCurrentTimeText( TimeFormatter.format( position ) );
				}
				else
				{
					seekBar.setProgress( 0 );
					setCurrentTimeText( "0:00" );
				}

				int duration = audioService.getDuration();
				setTotalTimeText( duration > 0 ? TimeFormatter.format( duration ) : "0:00" );

				if ( audioService.isPlaying() )
				{
					// Each call while playing posts another progressUpdater run after 1000 ms.
					seekBar.postDelayed( progressUpdater, 1000 );
				}
			}
			else
			{
				// The audio associated with this activity is not current, so we can only check if we have cached progress
				// for the currently selected track.

				AudioItem ai = null;

				if ( playlist != null )
				{
					ai = playlist.getItem( trackIndex );
				}

				if ( cacheService != null && ai != null )
				{
					int position = cacheService.getProgress( ai.uri );

					if ( position > 0 )
					{
						seekBar.setProgress( position );
						setCurrentTimeText( TimeFormatter.format( position ) );
					}
					else
					{
						seekBar.setProgress( 0 );
						setCurrentTimeText( "0:00" );
					}
				}
				else
				{
					// Without a cache or item, only the bar is zeroed; the time text keeps its
					// previous value.
					seekBar.setProgress( 0 );
				}
			}

			seekBar.setOnSeekBarChangeListener( new SeekBar.OnSeekBarChangeListener()
			{
				@Override
				public void onStartTrackingTouch( SeekBar seekBar )
				{
				}

				@Override
				public void onProgressChanged( SeekBar seekBar, int progress, boolean fromUser )
				{
					// Only user drags act; setProgress calls from this class also fire this
					// callback but with fromUser false.
					if ( fromUser )
					{
						if ( audioService != null )
						{
							boolean currentPlaylist = ( playlist != null && playlist.isSamePlaylist( audioService.getPlaylist() ) );
							boolean currentTrack = ( currentPlaylist && audioService.trackIndex == trackIndex );

							if ( currentTrack )
							{
								// The service seeks only when it is on this track. For any other
								// track the dragged position is just stored in the cache. It is
								// then picked up through getSeekPosition the next time playEpisode
								// runs.
								audioService.seekTo( progress );
							}

							setCurrentTimeText( TimeFormatter.format( progress ) );

							if ( cacheService != null )
							{
								cacheService.setProgress( getCurrentFile(), progress );
							}
						}
					}
				}

				@Override
				public void onStopTrackingTouch( SeekBar seekBar )
				{
				}
			} );

			// The pause button is shown only when the service is playing and is on this track.
			boolean playing = ( audioService.isPlaying() && currentTrack );
			updateControlButtons( playing );
		}
	}

	@Override
	public void onCreate ( Bundle savedInstanceState )
	{
		super.onCreate ( savedInstanceState );

		// Must be set before onStart, which registers the receivers through it.
		broadcastManager = LocalBroadcastManager.getInstance( this );

        setActivityTitle(R.string.Podcast24839_activity_title);


        // Configure the player buttons.

		ViewStub stub = (ViewStub) findViewById( R.id.music_controls );
		if ( stub != null )
		{
			// The stub inflates episode_controls. An inflated id of -1, View.NO_ID, tells ViewStub
			// to leave the inflated root's own id in place.
			stub.setLayoutResource( R.layout.episode_controls );
			stub.setInflatedId( -1 );

			if ( stub.inflate() == null )
			{
				stub.setVisibility( View.GONE );
			}
		}

		if ( playButton == null )
		{
			playButton = (ImageButton) findViewById( R.id.play );
		}

		if ( playButton != null )
		{
			playButton.setOnClickListener( playClickListener );
			// Long presses on play, pause or the buttons area open the context menu built in
			// onCreateContextMenu.
			registerForContextMenu( playButton );
		}

		if ( pauseButton == null )
		{
			pauseButton = (ImageButton) findViewById( R.id.pause );
		}

		if ( pauseButton != null )
		{
			pauseButton.setOnClickListener( pauseClickListener );
			registerForContextMenu( pauseButton );
		}

		if ( buttonsView == null )
		{
			buttonsView = findViewById (R.id.buttons);
		}

		if (buttonsView != null)
		{
			registerForContextMenu( buttonsView );
		}

		if ( podcastId == -1 )
		{
			podcastId = AppUtils.getActivityIndex (this, "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24839");
		}

		if ( savedInstanceState != null )
		{
			// The restored index is what onStart later passes to showTrack, since it prefers a
			// trackIndex other than -1 over the intent extra.
			this.trackIndex = savedInstanceState.getInt( "Track" );

			if ( playlist != null && trackIndex != -1 )
			{
				showTrack( trackIndex );
			}
		}

		if ( playlist != null && trackIndex == -1 )
		{
			Intent intent = getIntent();

			if ( intent != null )
			{
				int intentTrackIndex = intent.getIntExtra( "TRACK_INDEX", -1 );

				// Use the current playlist so that the track count is right.
				this.playlist = Podcast24839_PlaylistManager.getCurrentPlaylist();

				showTrack( intentTrackIndex );
			}
		}

		AdLoader.loadBanner( this, (LinearLayout) findViewById ( R.id.contentAdLayout ) );

		// Volume keys adjust the music stream while this activity is in front.
		setVolumeControlStream( AudioManager.STREAM_MUSIC );

		// -1 asks applyTintColor to take the tint from the toolbar theme.
		applyTintColor( -1 );
	}


	@Override
	protected void onRestoreInstanceState( Bundle savedInstanceState )
	{
		super.onRestoreInstanceState( savedInstanceState );
	}


	@Override
	public void onSaveInstanceState( Bundle outState )
	{
		super.onSaveInstanceState( outState );

		// Saved under the key that onCreate reads back.
		outState.putInt( "Track", trackIndex );
	}

	@Override
	protected final void setContentLayout ()
	{
		setContentView ( R.layout.audio_episode_main );
	}

	@Override
	public void onResume()
	{
		super.onResume ();
	}

	@Override
	protected final boolean shouldShowAds ()
	{
		// Ads show only if the shared gate allows them for the key "none".
		return adGate.isAllowed (this, "none");
	}

	@Override
	public final String[] getActivityClasses ()
	{
		return getResources ().getStringArray (R.array.activity_000_classes);
	}

	@Override
	protected final String getActivityType ()
	{
		return "Podcast Episode";
	}

	@Override
	protected final String getActivityTitle ()
	{
		return getString (R.string.Podcast24839_activity_title);
	}

	@Override
	public final void loadAds ()
	{
		super.loadAds();
		AdLoader.loadBanner(this, (LinearLayout) findViewById (R.id.contentAdLayout));
	}


	@Override
	public void onPause()
	{
		super.onPause();
	}

	/**
	 * Acts only when the service holds this playlist at this index. The cache is marked PAUSED
	 * before the PAUSE intent is sent, so the cache status is PAUSED before the service's state
	 * broadcast comes back.
	 */
	private void pausePlayback()
	{
		if ( audioService != null && playlist != null )
		{
			boolean currentPlaylist = ( playlist.isSamePlaylist( audioService.getPlaylist() ) );
			boolean currentTrack = ( currentPlaylist && audioService.trackIndex == trackIndex );

			if ( currentTrack )
			{
				if ( cacheService != null )
				{
					cacheService.setStatus( getCurrentFile(), CacheItem.CacheStatus.PAUSED );
				}

				// Ask the audio service to pause.

				Intent intent = new Intent( "uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PAUSE",
					null, getApplicationContext(), AudioService.class );

				startService( intent );
			}
		}
	}

	/**
	 * Chooses how to play the shown item. A local file or asset is sent straight to the service. A
	 * live stream or a non-downloadable item does nothing. A cached item plays from the cache. An
	 * uncached item streams in STREAM mode and otherwise starts a download. Each path first stores
	 * the seek bar position in the cache, so playback resumes there.
	 */
	private void playEpisode( PlayMode playMode )
	{
		if ( playlist != null && playlist.isValidIndex( trackIndex ) )
		{
			if ( audioService != null )
			{
				// The service gets this playlist before the PLAY intent, so the TRACK_INDEX extra
				// refers to it.
				audioService.setPlaylist( playlist );
				audioService.playerType = 2;
				audioService.setAutoPlay( true );
			}

			AudioItem ai = playlist.getItem( trackIndex );

			if ( ai != null )
			{
				if ( ai.isLocalFile() || ai.isAsset() )
				{
					// The file is available locally; play it.

					Intent intent = new Intent( "uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PLAY",
											null, getApplicationContext(), AudioService.class );

					intent.putExtra( "uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", trackIndex );
					intent.putExtra( "uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2 );

					// The seek bar value becomes the starting point; a missing seek bar gives 0.
					int seekTo = getSeekPosition();
					intent.putExtra( "uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_TO", seekTo );

					if ( cacheService != null )
					{
						cacheService.setProgress( ai.uri, seekTo );
					}
					updateStatusText( CacheItem.CacheStatus.PLAYING );

					startPlaybackService( intent );
				}
				else if ( ai.isLiveStream() || !ai.isDownloadable() )
				{
					// Nothing to do for streamable or non-downloadable items.
				}
				else if ( ai.isDownloadable() )
				{
					if ( cacheService != null )
					{
						if ( cacheService.hasLocalFile( ai.uri ) )
						{
							// Ask the audio service to play the file that we have in the cache.

							Intent intent = new Intent( "uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PLAY",
								null, getApplicationContext(), AudioService.class );

							intent.putExtra( "uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", trackIndex );
							intent.putExtra( "uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2 );

							int seekTo = getSeekPosition();
							intent.putExtra( "uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_TO", seekTo );

							cacheService.setProgress( ai.uri, seekTo );
							// For a cached file the label is STREAMING only when the service is
							// already on this file and streaming; otherwise PLAYING.
							updateStatusText( audioService != null &&
											  isCurrentFile( audioService.getCurrentItem().uri ) &&
											  audioService.isStreaming() ?
											  CacheItem.CacheStatus.STREAMING : CacheItem.CacheStatus.PLAYING );

							startPlaybackService( intent );
						}
						else
						{
							// This file is not in the cache. Check if we have been asked to make it
							// available locally.

							if ( playMode == PlayMode.STREAM )
							{
								// Stream the item.
								Intent intent = new Intent( "uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PLAY",
									null, getApplicationContext(), AudioService.class );

								intent.putExtra( "uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", trackIndex );
								intent.putExtra( "uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2 );

								int seekTo = getSeekPosition();
								intent.putExtra( "uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_TO", seekTo );

								cacheService.setProgress( ai.uri, seekTo );
								// For an uncached file the label is PLAYING only when the service
								// is already on this file and playing it locally; otherwise
								// STREAMING.
								updateStatusText( audioService != null &&
												  isCurrentFile( audioService.getCurrentItem().uri ) &&
												  audioService.isPlayingLocalFile() ?
												  CacheItem.CacheStatus.PLAYING : CacheItem.CacheStatus.STREAMING );

								startPlaybackService( intent );
							}
							else
							{
								// Downloading needs a status that allows it, a non-empty URI and
								// available external storage; each failure ends in a toast or
								// nothing.
								if ( canStartDownload( ai.uri ) )
								{
									// Ask the audio cache service to download the file.

									String fileURI = ai.uri;

									if ( fileURI != null && fileURI.length() > 0 )
									{
										if ( StorageUtils.isExternalStorageAvailable() )
										{
											int seekTo = getSeekPosition();
											cacheService.setProgress( ai.uri, seekTo );

											// Passes true where the menu's plain download paths
											// pass false; a false result from startDownload shows
											// an error toast.
											if ( !cacheService.startDownload( fileURI, true ) )
											{
												Toast.makeText( this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG ).show();
											}
										}
										else
										{
											Toast.makeText( this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG ).show();
										}
									}
								}
							}
						}
					}
					else
					{
						// Without a bound cache service a downloadable item cannot be played at
						// all, so the user gets an error toast.
						Toast.makeText( this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG ).show();
					}
				}
			}
		}
	}

	private boolean isDownloading( String fileUrl )
	{
		return ( cacheService != null && cacheService.getStatus( fileUrl ) == CacheItem.CacheStatus.DOWNLOADING );
	}

	/**
	 * Unlike isDownloading, also counts QUEUED; both return false without a cache service.
	 */
	private boolean isQueuedOrDownloading( String fileUrl )
	{
		if ( cacheService == null )
		{
			return false;
		}
		else
		{
			CacheItem.CacheStatus status = cacheService.getStatus( fileUrl );
			return status == CacheItem.CacheStatus.QUEUED || status == CacheItem.CacheStatus.DOWNLOADING;
		}
	}

	/**
	 * Compares with the playlist's own current index, which follows the service only after the
	 * service's instance was adopted.
	 */
	private boolean isCurrentTrack()
	{
		return ( playlist != null && playlist.getCurrentIndex() == trackIndex );
	}

	/**
	 * True whenever the service holds this playlist on this index, even if paused or stopped.
	 * Callers that need real playback also check isPlaying.
	 */
	private boolean isThisTrackPlaying()
	{
		return ( audioService != null && playlist != null &&
				 playlist.isSamePlaylist( audioService.getPlaylist() ) &&
				 audioService.trackIndex == trackIndex );
	}

	/**
	 * Allows a download in any status except QUEUED, DOWNLOADING, DOWNLOADED and PLAYING. For
	 * example, NONE, PAUSED or ERROR return true. Without a cache service it returns false.
	 */
	private boolean canStartDownload( String fileUrl )
	{
		if ( cacheService == null )
		{
			return false;
		}

		CacheItem.CacheStatus status = cacheService.getStatus( fileUrl );

		return ( status != CacheItem.CacheStatus.QUEUED &&
				 status != CacheItem.CacheStatus.DOWNLOADING &&
				 status != CacheItem.CacheStatus.DOWNLOADED &&
				 status != CacheItem.CacheStatus.PLAYING );
	}

	/**
	 * True when a bound service holds a playlist that isSamePlaylist reports as equal to this one.
	 */
	private boolean isPlaylistActive()
	{
		return ( audioService != null && playlist != null && playlist.isSamePlaylist( audioService.getPlaylist() ) );
	}

	private boolean isCurrentFile( String fileUrl )
	{
		// Null or empty URIs never match, so with no track shown, getCurrentFile's empty string
		// matches nothing.
		return ( fileUrl != null && fileUrl.length() > 0 && fileUrl.equals( getCurrentFile() ) );
	}

	/**
	 * Returns the cache status when it is anything but NONE, else the given default. With no cache
	 * service, or a file the cache reports as NONE, resolveCacheStatus(file, PLAYING) returns
	 * PLAYING; a file reported as DOWNLOADED returns DOWNLOADED.
	 */
	private CacheItem.CacheStatus resolveCacheStatus( String fileUrl, CacheItem.CacheStatus defaultStatus )
	{
		CacheItem.CacheStatus status = CacheItem.CacheStatus.NONE;

		if ( cacheService != null )
		{
			status = cacheService.getStatus( fileUrl );
		}

		return ( status != CacheItem.CacheStatus.NONE ? status : defaultStatus );
	}

	/**
	 * Shows exactly one of play and pause, and points a click on the surrounding buttons area at
	 * the matching listener. Views are looked up on first use.
	 */
	private void updateControlButtons( boolean playing )
	{
		if ( playButton == null )
		{
			playButton = (ImageButton) findViewById( R.id.play );
		}

		if ( pauseButton == null )
		{
			pauseButton = (ImageButton) findViewById( R.id.pause );
		}

		if ( buttonsView == null )
		{
			buttonsView = findViewById (R.id.buttons);
		}

		if ( buttonsView != null )
		{
			buttonsView.setOnClickListener( playing ? pauseClickListener : playClickListener );
		}

		if ( playButton != null )
		{
			playButton.setVisibility( playing ? View.GONE : View.VISIBLE );
		}

		if ( pauseButton != null )
		{
			pauseButton.setVisibility( playing ? View.VISIBLE : View.GONE );
		}
	}

	/**
	 * Loads the playlist and shows either the kept trackIndex or the intent's TRACK_INDEX. It then
	 * reads the play mode, binds both services, registers the receivers and sets up the seek bar.
	 * The bindings complete later, so showTrack here runs before the services are set.
	 */
	@Override
	public void onStart()
	{
		super.onStart();

		if ( playlist == null )
		{
			playlist = Podcast24839_PlaylistManager.getCurrentPlaylist();
		}

		if ( playlist != null )
		{
			int index;

			if ( trackIndex != -1 )
			{
				index = trackIndex;
				showTrack( index );
			}
			else
			{
				Intent intent = getIntent();

				if ( intent != null )
				{
					index = intent.getIntExtra( "TRACK_INDEX", -1 );

					if ( index != -1 )
					{
						showTrack( index );
					}
				}
			}
		}

		// Read the playback mode chosen in preferences.

		playbackMode = PodcastPreferences.getPlayMode( this );

		if ( !audioServiceConnected && !audioBindRequested )
		{
			audioBindRequested = true;

			Intent intent = new Intent( "uk.dralarix.gospel.sermons.christian.podcasts.audio.action.START", null,
										getApplicationContext(), AudioService.class );

			intent.putExtra( "uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2 );

			// Binding is asynchronous; audioConnection fills audioService once it completes.
			bindService( intent, audioConnection, Context.BIND_AUTO_CREATE );
		}

		if ( !cacheServiceConnected && !cacheBindRequested )
		{
			cacheBindRequested = true;

			Intent intent = new Intent( "uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.START", null,
				getApplicationContext(), AudioCacheService.class );

			// Starting the cache service as well as binding keeps it running after onStop unbinds.
			startService( intent );

			bindService( intent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT );
		}
		else if ( cacheServiceConnected && cacheService != null )
		{
			cacheService.selectCache( "audio_cache.dat" );
			cacheService.loadAndMerge( "Podcast24839_cache.dat" );
		}

		// Each receiver is registered only while its field is null; onStop unregisters it and
		// clears the field, so every start registers it once.
		if ( audioReceiver == null )
		{
			IntentFilter audioFilter = new IntentFilter( "uk.dralarix.gospel.sermons.christian.podcasts.broadcast.STATE_CHANGED" );
			audioFilter.addAction( "uk.dralarix.gospel.sermons.christian.podcasts.broadcast.NOW_PLAYING_TEXT_CHANGED" );
			audioFilter.addAction( "uk.dralarix.gospel.sermons.christian.podcasts.broadcast.POSITION_CHANGED" );
			audioFilter.addAction( "uk.dralarix.gospel.sermons.christian.podcasts.broadcast.TRACK_CHANGED" );
			audioFilter.addAction( "uk.dralarix.gospel.sermons.christian.podcasts.broadcast.ERROR" );
			audioFilter.addCategory( Intent.CATEGORY_DEFAULT );

			audioReceiver = new AudioServiceReceiver();
			if ( audioReceiver != null )
			{
				broadcastManager.registerReceiver( audioReceiver, audioFilter );
			}
		}

		if ( fileDownloadReceiver == null )
		{
			IntentFilter fileDownloaderFilter = new IntentFilter( "uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.DOWNLOADED" );
			fileDownloaderFilter.addAction( "uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.PROGRESS" );
			fileDownloaderFilter.addAction( "uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.CANCELLED" );
			fileDownloaderFilter.addAction( "uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.ERROR" );
			fileDownloaderFilter.addCategory( Intent.CATEGORY_DEFAULT );

			fileDownloadReceiver = new FileDownloaderReceiver();
			if ( fileDownloadReceiver != null )
			{
				broadcastManager.registerReceiver( fileDownloadReceiver, fileDownloaderFilter );
			}
		}

		if ( cacheReceiver == null )
		{
			IntentFilter cacheFilter = new IntentFilter( "uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADED" );
			cacheFilter.addAction( "uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.STATUS_CHANGE" );
			cacheFilter.addAction( "uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ALREADY_IN_CACHE" );
			cacheFilter.addAction( "uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DELETED" );
			cacheFilter.addAction( "uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.CANCELLED" );
			cacheFilter.addAction( "uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ERROR" );
			cacheFilter.addCategory( Intent.CATEGORY_DEFAULT );

			cacheReceiver = new AudioCacheServiceReceiver();
			if ( cacheReceiver != null )
			{
				broadcastManager.registerReceiver( cacheReceiver, cacheFilter );
			}
		}

		setupSeekBar();
	}

	/**
	 * Stops the blink timer and forces the current time visible.
	 */
	private void startBlink ()
	{
		if ( blinkTimer != null && currentTimeText != null )
		{
			blinkTimer.stop ();
			currentTimeText.setVisibility( View.VISIBLE );
		}
	}

	/**
	 * Starts the blink timer, which makes the current time flash.
	 */
	private void stopBlink()
	{
		if ( blinkTimer != null )
		{
			blinkTimer.start();
		}
	}

	private int getSeekPosition()
	{
		// Returns 0 when the seek bar view cannot be found.
		return ( getSeekBar() != null ) ? seekBar.getProgress() : 0;
	}

	/**
	 * Returns the URI of the item at trackIndex, or an empty string when there is no playlist or
	 * no such item.
	 */
	private String getCurrentFile()
	{
		String fileUrl = "";

		if ( playlist != null )
		{
			AudioItem ai = playlist.getItem( trackIndex );

			if ( ai != null )
			{
				fileUrl = ai.uri;
			}
		}

		return fileUrl;
	}

	private SeekBar getSeekBar()
	{
		// The view is looked up once and kept until onStop clears the field.
		if ( seekBar == null )
		{
			seekBar = (SeekBar) findViewById( R.id.seekbar );
		}

		return seekBar;
	}

	/**
	 * Restores and updates (but does not actually seek to) the cached progress from a stored podcast
	 * item. Sets the seek bar progress and the current time text.
	 *
	 * @param fileUrl the file to use
	 */
	private void restoreCachedProgress( String fileUrl )
	{
		// A stored position of 0 resets the seek bar and time text to the start. This method does
		// not seek the service.
		if ( cacheService != null )
		{
			int position = cacheService.getProgress( fileUrl );

			if ( position > 0 && getSeekBar() != null )
			{
				seekBar.setProgress( position );
				setCurrentTimeText( TimeFormatter.format( position ) );
			}
			else
			{
				resetProgress();
			}
		}
	}

	/**
	 * Shows the cache status for a URI; without a cache service the text is left unchanged.
	 */
	private void updateStatusFor( String fileUrl )
	{
		if ( cacheService != null )
		{
			CacheItem.CacheStatus status = cacheService.getStatus( fileUrl );
			updateStatusText( status );
		}
	}

	private void updateStatusText( CacheItem.CacheStatus status )
	{
		if ( statusText == null )
		{
			statusText = (TextView) findViewById ( R.id.status_text );
		}

		if ( statusText != null )
		{
			// Any other status shows the text from its own getLabel.
			if ( status == CacheItem.CacheStatus.STOPPED || status == CacheItem.CacheStatus.READY )
			{
				statusText.setText( "" ); // Stopped and ready show no status text.
			}
			else
			{
				// Update the text with the value of the status.

				statusText.setText( status.getLabel( this ) );
			}
		}
	}

	private void setStatusMessage( String msg )
	{
		if ( statusText == null )
		{
			statusText = (TextView) findViewById ( R.id.status_text );
		}

		if ( statusText != null )
		{
			statusText.setText( msg );
		}
	}

	private void setCurrentTimeText( String currentTime )
	{
		if ( currentTimeText == null )
		{
			currentTimeText = (TextView) findViewById ( R.id.time_current );
		}

		if ( currentTimeText != null )
		{
			currentTimeText.setText( currentTime );
		}
	}

	private void setTotalTimeText( String totalTime )
	{
		if ( totalTimeText == null )
		{
			totalTimeText = (TextView) findViewById ( R.id.time_total );
		}

		if ( totalTimeText != null )
		{
			totalTimeText.setText( totalTime );
		}
	}

	private void hideDownloadProgress()
	{
		if ( downloadProgress ==  null )
		{
			downloadProgress = (ProgressBar) findViewById( R.id.download_progress );
		}

		if ( downloadProgress != null )
		{
			downloadProgress.setVisibility( View.GONE );
		}
	}

	/**
	 * Starts the audio service with the given intent, binding to it if not yet connected.
	 */
	private void startPlaybackService( Intent intent )
	{
		startService( intent );

		// Once connected, the service connection sets up the seek bar; if already
		// connected, set it up now.

		if ( !audioServiceConnected )
		{
			audioBindRequested = true;
			// Binds with the same PLAY intent; audioConnection then runs setupSeekBar. When
			// already bound, the seek bar is set up right away.
			bindService( intent, audioConnection, Context.BIND_AUTO_CREATE );
		}
		else
		{
			setupSeekBar();
		}
	}

	/**
	 * Runs each time the menu is about to show and recomputes every item's visibility from the
	 * current state. The go-to entry shows only when this playlist is the service's and its
	 * current index is neither -1 nor the shown track.
	 */
	@Override
	public boolean onPrepareOptionsMenu( Menu menu )
	{
		if ( gotoCurrentItem != null )
		{
			if ( playlist != null && audioService != null )
			{
				boolean isCurrentPlaylist = ( playlist.isSamePlaylist( audioService.getPlaylist() ) );
				int index = playlist.getCurrentIndex();
				gotoCurrentItem.setVisible( isCurrentPlaylist && index != -1 && index != trackIndex );
			}
			else
			{
				gotoCurrentItem.setVisible( false );
			}
		}

		// downloadEnabled is checked here, together with the bound cache service and playlist,
		// before any download entry may show.
		if ( !downloadEnabled || cacheService == null || playlist == null )
		{
			if ( downloadItem != null )
			{
				downloadItem.setVisible( false );
			}

			if ( cancelDownloadItem != null )
			{
				cancelDownloadItem.setVisible( false );
			}

			if ( deleteItem != null )
			{
				deleteItem.setVisible( false );
			}
		}
		else
		{
			String fileUri = getCurrentFile();
			AudioItem ai = playlist.getItem( trackIndex );
			boolean show = ( ai != null && ai.isDownloadable() && !cacheService.hasLocalFile( fileUri ) );

			if ( downloadItem != null )
			{
				downloadItem.setVisible( show && canStartDownload( fileUri ) );
			}

			if ( cancelDownloadItem != null )
			{
				// Cancel covers queued downloads too, through isQueuedOrDownloading.
				cancelDownloadItem.setVisible( show && isQueuedOrDownloading( fileUri ) );
			}

			if ( deleteItem != null )
			{
				deleteItem.setVisible( ai != null && ai.isDownloadable() && cacheService.hasLocalFile( getCurrentFile() ) );
			}
		}

		return super.onPrepareOptionsMenu( menu );
	}


	@Override
	public void onBackPressed () {
		// Calls finish before the base back handling.
		finish();

		super.onBackPressed();
	}


	@Override
	public boolean onCreateOptionsMenu( Menu menu )
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate( R.menu.podcast_episode_options_menu, menu );

		// References are kept so updateGotoCurrentItem and updateDownloadMenu can change
		// visibility later without a menu.
		gotoCurrentItem = menu.findItem( R.id.goto_current_track );
		downloadItem = menu.findItem( R.id.download );
		cancelDownloadItem = menu.findItem( R.id.cancel_download );
		deleteItem = menu.findItem( R.id.delete );

		if ( showShareOption )
		{
			MenuItem item = menu.findItem( R.id.share );
			if ( item != null )
			{
				item.setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS );
			}

			item = menu.findItem( R.id.share );
			if ( item != null )
			{
				item.setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS );
				item.setIcon( R.drawable.ic_share_black_24dp );
			}
		}
		else
		{
			menu.removeItem( R.id.share );
		}

		// The base class gets the inflater and the menu to complete the options menu.
		return super.createOptionsMenu (inflater, menu);
	}

	@Override
	public boolean onOptionsItemSelected( MenuItem item )
	{
		int itemId = item.getItemId();

		switch ( itemId )
		{
			case R.id.stop:
			{
				// Stop playback if this playlist is active.

				if ( isPlaylistActive() )
				{
					// STOP is sent only while the service holds this playlist; otherwise the item
					// just consumes the click.
					startService( new Intent( "uk.dralarix.gospel.sermons.christian.podcasts.audio.action.STOP",
						null, getApplicationContext(), AudioService.class ) );
				}

				return true;
			}

			case R.id.rewind:
			{
				// If this playlist is active, rewind the current track to the beginning.

				if ( isPlaylistActive() )
				{
					// isPlaylistActive guarantees a bound service here. The cache position reset
					// below uses the playlist's current item, which may not be the shown track.
					audioService.seekTo( 0 );

					if ( cacheService != null )
					{
						if ( playlist != null )
						{
							AudioItem ai = playlist.getCurrentItem();

							if ( ai != null )
							{
								cacheService.setProgress( ai.uri, 0 );
							}
						}
					}

					// The visible bar is zeroed only when the service is on the shown track.
					if ( getSeekBar() != null && isThisTrackPlaying() )
					{
						seekBar.setProgress( 0 );
						setCurrentTimeText( "0:00" );
					}
				}

				return true;
			}

			case R.id.goto_current_track:
			{
				// Display the current track.

				if ( playlist != null )
				{
					int current = playlist.getCurrentIndex();

					// -1 means the playlist has no current track, and a toast explains this
					// instead.
					if ( current != -1 )
					{
						showTrack( current );
						return true;
					}
					else
					{
						Toast.makeText( this, R.string.no_current_track, Toast.LENGTH_LONG ).show();
					}
				}
				else
				{
					Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
				}

				return true;
			}

			case R.id.download:
			{
				// Download the current file if possible.

				if ( cacheService != null )
				{
					cacheService.startDownload( getCurrentFile(), false );
				}
				else
				{
					// Without a bound cache service, the download is requested with an intent to
					// AudioCacheService, with autoplay off.
					Intent intent = new Intent( "uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD",
												null, getApplicationContext(), AudioCacheService.class );

					intent.putExtra( "uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentFile() );
					intent.putExtra( "uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", false );

					startService( intent );
				}

				return true;
			}

			case R.id.delete:
			{
				// Delete the current file if possible.

				if ( cacheService != null )
				{
					cacheService.deleteItem( getCurrentFile() );
				}
				else
				{
					Intent intent = new Intent( "uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DELETE",
												null, getApplicationContext(), AudioCacheService.class );

					intent.putExtra( "uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentFile() );
					startService( intent );
				}

				return true;
			}

			case R.id.cancel_download:
			{
				// Cancel the current download if possible.

				if ( cacheService != null )
				{
					// Cancel has no intent fallback; without a bound cache service nothing
					// happens.
					cacheService.cancelDownload( getCurrentFile() );
				}

				return true;
			}

	   		// Builds "title (artist, album, date) uri", skipping the missing parts. For example,
	   		// title T, album B, a parseable date and no artist give "T (B, date) uri". A date
	   		// DateParser cannot parse is dropped, so title T with only such a date gives "T ()
	   		// uri".
	   		case R.id.share:
	   		{
	   			// Share the current episode as text.

	   			String appName = "";
	   			String message = "";
	   			appName =  getTitle().toString();

	   			if ( playlist != null )
	   			{
	   				AudioItem audioItem = playlist.getItem( trackIndex );

	   				if ( audioItem != null )
	   				{
						String artist = audioItem.artist;
						String album = audioItem.album;
						String date = audioItem.date;

	   					boolean id3Available = ( artist != null && artist.length() > 0 );
	   					boolean albumAvailable = ( album != null && album.length() > 0 );
	   					boolean dateAvailable = ( date != null && date.length() > 0 );

	   					String description = audioItem.title;

	   					if ( id3Available || albumAvailable || dateAvailable )
	   					{
	   						description += " (";

	   						if ( id3Available )
	   						{
	   							description += artist;

	   							if ( albumAvailable )
	   							{
	   								description += ", " + album;
	   							}

	   							if ( dateAvailable )
	   							{
	   								Date d = DateParser.parse( date );

	   								if ( d != null )
	   								{
	   									description += ", " + DateUtils.formatDateTime( this, d.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE );
	   								}
	   							}
	   						}
	   						else
	   						{
	   							if ( albumAvailable )
	   							{
	   								description += album;

	   								if ( dateAvailable )
	   								{
	   									Date d = DateParser.parse( date );

	   									if ( d != null )
	   									{
	   										description += ", " + DateUtils.formatDateTime( this, d.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE );
	   									}
	   								}
	   							}
	   							else if ( dateAvailable )
	   							{
	   								Date d = DateParser.parse( date );

	   								if ( d != null )
	   								{
	   									description += DateUtils.formatDateTime( this, d.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE );
	   								}
	   							}
	   						}

	   						description += ")";
	   					}

						description += " ";
	   					message = description + audioItem.uri;
	   				}

	   				// With a playlist, the app name is replaced by the episode message. It is an
	   				// empty string when the item at trackIndex is null.
	   				appName = message;
	   			}

	   			Intent shareIntent = new Intent( Intent.ACTION_SEND );
	   			shareIntent.setType( "text/plain" );
	   			// The text goes through the listening_to format and is sent as a plain-text share.
	   			shareIntent.putExtra( Intent.EXTRA_TEXT, getString( R.string.listening_to, appName ) );
	   			startActivity( shareIntent );
				return true;
	    	}

			case R.id.preferences:
			{
				Intent intent = new Intent( this, PodcastPreferences.class );
				startActivity( intent );
				return true;
			}

			default:
				return super.onOptionsItemSelected( item );
		}
	}


	/**
	 * Builds the long-press menu for the shown track. A downloadable item without a local copy
	 * gets download, cancel, stream, pause and stop entries, depending on cache status and
	 * playback. Any other item gets play, pause and stop entries. Rewind and delete are added
	 * below in both cases.
	 */
	@Override
	public void onCreateContextMenu( ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo )
	{
		super.onCreateContextMenu( menu, v, menuInfo );

		if ( menu == null )
		{
			return;
		}

		menu.setHeaderTitle( R.string.audio_context_menu_title );

		if ( cacheService != null && playlist != null )
		{
			AudioItem ai = playlist.getItem( trackIndex );

			if ( ai != null && ai.isDownloadable() && !cacheService.hasLocalFile( getCurrentFile() ) )
			{
				// Download entries need downloadEnabled and a status that canStartDownload
				// accepts.
				if ( downloadEnabled && canStartDownload( getCurrentFile() ) )
				{
					addMenuItem( menu, CM_DOWNLOAD_AND_PLAY, R.string.audio_context_menu_download_and_play );
					addMenuItem( menu, CM_DOWNLOAD, R.string.audio_context_menu_download );
				}

				if ( isQueuedOrDownloading( getCurrentFile() ) )
				{
					addMenuItem( menu, CM_CANCEL_DOWNLOAD, R.string.audio_context_menu_cancel_download );
				}

				boolean showPlayStream = false;

				// Offer streaming only when the file is not already streaming, downloading,
				// downloaded, playing or paused.

				String fileUri = getCurrentFile();

				if ( cacheService != null )
				{
					CacheItem.CacheStatus status = cacheService.getStatus( fileUri );
					// Streaming is offered in statuses such as NONE, QUEUED, CANCELLED or ERROR,
					// but not while streaming, downloading, downloaded, playing or paused.
					showPlayStream = ( status != CacheItem.CacheStatus.STREAMING &&
									   status != CacheItem.CacheStatus.DOWNLOADING &&
									   status != CacheItem.CacheStatus.DOWNLOADED &&
									   status != CacheItem.CacheStatus.PLAYING &&
									   status != CacheItem.CacheStatus.PAUSED );
				}

				if ( showPlayStream )
				{
					addMenuItem( menu, CM_STREAM, R.string.audio_context_menu_stream );
				}

				if ( isThisTrackPlaying() && audioService.isPlaying() )
				{
					addMenuItem( menu, CM_PAUSE, R.string.audio_context_menu_pause );
				}

				// Stop is offered while the service is on this track and either playing or paused.
				if ( isThisTrackPlaying() && ( audioService.isPlaying() || audioService.isPaused() ) )
				{
					addMenuItem( menu, CM_STOP, R.string.audio_context_menu_stop );
				}
			}
			else
			{
				if ( audioService != null )
				{
					if ( !isThisTrackPlaying() || !audioService.isPlaying() )
					{
						addMenuItem( menu, CM_PLAY, R.string.audio_context_menu_play );
					}

					if ( isThisTrackPlaying() && audioService.isPlaying() )
					{
						addMenuItem( menu, CM_PAUSE, R.string.audio_context_menu_pause );
					}

					if ( isThisTrackPlaying() && ( audioService.isPlaying() || audioService.isPaused() ) )
					{
						addMenuItem( menu, CM_STOP, R.string.audio_context_menu_stop );
					}
				}
				else
				{
					// With no bound service isThisTrackPlaying is false, so the condition
					// short-circuits and play is added without calling the service.
					if ( !isThisTrackPlaying() || !audioService.isPlaying() )
					{
						addMenuItem( menu, CM_PLAY, R.string.audio_context_menu_play );
					}
				}
			}

			// Rewind is offered whenever the seek bar shows a position past zero, even if the
			// service is on another track.
			if ( seekBar != null && seekBar.getProgress() > 0 )
			{
				addMenuItem( menu, CM_REWIND, R.string.audio_context_menu_rewind );
			}

			// cacheService is non-null here because of the enclosing check.
			if ( cacheService.hasLocalFile( getCurrentFile() ) )
			{
				addMenuItem( menu, CM_DELETE, R.string.audio_context_menu_delete );
			}
		}
	}

	/**
	 * Adds an item only if the menu does not already hold that id, so repeated calls cannot
	 * duplicate an entry.
	 */
	private static void addMenuItem( ContextMenu menu, int itemId, int titleId )
	{
		MenuItem item = menu.findItem( itemId );
		if ( item == null )
		{
			menu.add( Menu.NONE, itemId, Menu.NONE, titleId );
		}
	}

	/**
	 * Carries out a context menu choice. Play uses the preferred mode, stream forces STREAM, and
	 * the download, delete and cancel entries use the bound cache service. When that service is
	 * not bound, download and delete fall back to service intents and cancel does nothing.
	 */
	@Override
	public boolean onContextItemSelected( MenuItem item )
	{
		Intent intent;

		switch ( item.getItemId() )
		{
			case CM_STREAM:
			{
				playEpisode( PlayMode.STREAM );
				Analytics.logEvent("Podcast Episode", "Play", "Podcast24839");

				return true;
			}

			case CM_PLAY:
			{
				// Play according to how the user has set preferences. This will either cause
				// a stream or a download, depending on circumstances.

				playEpisode( playbackMode );
				Analytics.logEvent("Podcast Episode", "Play", "Podcast24839");

				return true;
			}

			case CM_REWIND:
			{
				// Rewind the service to the beginning if this playlist is active.

				if ( isPlaylistActive() )
				{
					// isPlaylistActive guarantees a bound service here. Like the options menu
					// rewind, it resets the cache position of the playlist's current item.
					audioService.seekTo( 0 );

					if ( cacheService != null && playlist != null )
					{
						AudioItem ai = playlist.getCurrentItem();

						if ( ai != null )
						{
							cacheService.setProgress( ai.uri, 0 );
						}
					}

					if ( getSeekBar() != null && isThisTrackPlaying() )
					{
						seekBar.setProgress( 0 );
						setCurrentTimeText( "0:00" );
					}
				}

				return true;
			}

			case CM_STOP:
			{
				// Stop the service if this playlist is active.

				if ( isPlaylistActive() )
				{
					startService( new Intent( "uk.dralarix.gospel.sermons.christian.podcasts.audio.action.STOP",
						null, getApplicationContext(), AudioService.class ) );
				}

				return true;
			}

			case CM_PAUSE:
			{
				// Pause the service if it is playing this track.

				if ( isThisTrackPlaying() )
				{
					pausePlayback();
				}

				return true;
			}

			case CM_DOWNLOAD:
			{
				if ( cacheService != null )
				{
					cacheService.startDownload( getCurrentFile(), false );
				}
				else
				{
					intent = new Intent( "uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class );

					intent.putExtra( "uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentFile() );
					intent.putExtra( "uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", false );

					startService( intent );
				}
				return true;
			}

			case CM_DOWNLOAD_AND_PLAY:
			{
				if ( playlist != null )
				{
					AudioItem ai = playlist.getItem( trackIndex );

					if ( ai != null )
					{
						// The pending intent names this playlist, index and title, and takes a
						// request code from RequestCodes.next(). The cache service receives it as
						// the action to run once the download completes.
						PendingIntent pendingIntent = Podcast24839.createPlayPendingIntent( this, playlist, trackIndex, ai.title, RequestCodes.next() );

						if ( cacheService != null )
						{
							cacheService.startDownloadWithAutoplay( getCurrentFile(), false, true, pendingIntent );
						}
						else
						{
							intent = new Intent( "uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class );

							intent.putExtra( "uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentFile() );
							// The intent fallback passes autoplay and the pending intent as
							// extras, matching the arguments given to startDownloadWithAutoplay.
							intent.putExtra( "uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", true );
							intent.putExtra( "uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY_INTENT", pendingIntent );

							startService( intent );
						}

						Analytics.logEvent("Podcast Episode", "Play", "Podcast24839");
					}
				}

				return true;
			}

			case CM_CANCEL_DOWNLOAD:
			{
				if ( cacheService != null )
				{
					cacheService.cancelDownload( getCurrentFile() );
				}

				return true;
			}

			case CM_DELETE:
			{
				if ( cacheService != null )
				{
					cacheService.deleteItem( getCurrentFile() );
				}
				else
				{
					intent = new Intent( "uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DELETE",
										 null, getApplicationContext(), AudioCacheService.class );

					intent.putExtra( "uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentFile() );

					startService( intent );
				}

				return true;
			}

			default:
				return super.onContextItemSelected ( item );
		}
	}

	/**
	 * Saves the cache while cacheService may still be set, then unbinds both services and
	 * unregisters all three receivers. It then clears the view fields, so that the next onStart
	 * binds, registers and looks up views again.
	 */
	@Override
	public void onStop()
	{
		super.onStop();

		// Save the cache state before unbinding from the services.

		AudioCacheService.requestSaveCache( this, cacheService );

		if ( audioServiceConnected )
		{
			unbindService( audioConnection );

			audioServiceConnected = false;
			audioBindRequested = false;
			audioService = null;
		}

		if ( cacheServiceConnected )
		{
			unbindService( cacheConnection );

			cacheServiceConnected = false;
			cacheBindRequested = false;
			cacheService = null;
		}

		if ( audioReceiver != null )
		{
			broadcastManager.unregisterReceiver( audioReceiver );
			audioReceiver = null;
		}

		if ( fileDownloadReceiver != null )
		{
			broadcastManager.unregisterReceiver( fileDownloadReceiver );
			fileDownloadReceiver = null;
		}

		if ( cacheReceiver != null )
		{
			broadcastManager.unregisterReceiver( cacheReceiver );
			cacheReceiver = null;
		}

		statusText = null;
		seekBar = null;
	}

	@Override
	public void onDestroy()
	{
		// The blink timer is stopped before the activity is destroyed, so its runnable no longer
		// touches currentTimeText.
		blinkTimer.stop();
		super.onDestroy();
	}

	/**
	 * Handles a relaunch of this running activity. The intent becomes the activity's intent and
	 * the playlist is refreshed only if the manager returns one. A TRACK_INDEX other than -1 is
	 * shown at once.
	 */
	@Override
	public void onNewIntent( Intent intent )
	{
		if ( intent != null )
		{
			setIntent( intent );

			Playlist newPlaylist = Podcast24839_PlaylistManager.getCurrentPlaylist();

			if ( newPlaylist != null )
			{
				this.playlist = newPlaylist;
			}

			int intentTrackIndex = intent.getIntExtra( "TRACK_INDEX", -1 );

			if ( intentTrackIndex != -1 )
			{
				showTrack( intentTrackIndex );
			}
		}
	}

	/**
	 * Item ids for the context menu, 11 to 19, all distinct; addMenuItem adds them and
	 * onContextItemSelected switches on them.
	 */
	final private static int CM_DOWNLOAD_AND_PLAY = 11;
	final private static int CM_DOWNLOAD = 12;
	final private static int CM_CANCEL_DOWNLOAD = 13;
	final private static int CM_STREAM = 14;
	final private static int CM_PLAY = 15;
	final private static int CM_PAUSE = 16;
	final private static int CM_STOP = 17;
	final private static int CM_REWIND = 18;
	final private static int CM_DELETE = 19;
}
