/*
 * Shared harness for the podcast screen tests. Each instance clears two process-wide statics,
 * creates one AudioService and one AudioCacheService, and registers their binders with the shadow
 * application, so the screens bind to these same instances. Tests start activities with start and
 * act on them with click. Each call then runs runServices, which pumps the main looper and hands
 * every started-service intent to the right service until none is queued. Static helpers look up
 * per-podcast classes by id, register media lengths with the MediaPlayer shadow, and lay out a
 * screen's list so that its rows exist.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Method;

/**
 * Runs a podcast screen the way the system would: its bound services (AudioService,
 * AudioCacheService) are real instances, and every service the app starts is handed its intent,
 * IntentServices (the playlist managers) on the test thread.
 */
final class PodcastScreens {

    /** Length of every registered episode in the MediaPlayer shadow. */
    static final int EPISODE_MILLISECONDS = 60000;

    final Application app = RuntimeEnvironment.getApplication();
    final AudioService audioService;
    final AudioCacheService cacheService;

    PodcastScreens() {
        // LocalBroadcastManager keeps one instance for the process, with the receivers of earlier
        // tests' screens, and AudioCacheService its registry of cache maps, with the downloads of
        // earlier tests (whose files are gone); each test starts with new ones, as a new process would.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        ReflectionHelpers.setStaticField(AudioCacheService.class, "audioCacheMaps", null);
        // The services are only created, never started; runServices calls their onStartCommand for
        // each intent the app starts.
        audioService = Robolectric.buildService(AudioService.class).create().get();
        cacheService = Robolectric.buildService(AudioCacheService.class).create().get();
        Intent audioStart = new Intent(AudioService.ACTION_START, null, app, AudioService.class);
        // The binder returned by onBind is what a screen receives when it binds with this intent.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(audioStart,
                audioStart.getComponent(), audioService.onBind(audioStart));
        Intent cacheStart = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.START", null,
                app, AudioCacheService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(cacheStart,
                cacheStart.getComponent(), cacheService.onBind(cacheStart));
    }

    static Class<?> podcastClass(String id, String suffix) throws ClassNotFoundException {
        // Loads Podcast plus the id plus the suffix from this package. For id 24802 and suffix
        // _Episode, this is Podcast24802_Episode.
        return Class.forName(PodcastScreens.class.getPackage().getName() + ".Podcast" + id + suffix);
    }

    /** The playlist the podcast's manager holds, as a screen gets it. */
    static Playlist managerPlaylist(String id) throws Exception {
        // Invokes the static getCurrentPlaylist by reflection, because the manager class is chosen
        // by id at run time.
        return (Playlist) podcastClass(id, "_PlaylistManager").getDeclaredMethod("getCurrentPlaylist").invoke(null);
    }

    <T extends Activity> T start(Class<T> screen) throws Exception {
        T activity = Robolectric.buildActivity(screen).setup().get();
        // Running the services right away lets the intents the screen sent on start finish before
        // the test inspects anything.
        runServices();
        return activity;
    }

    /**
     * Delivers every started service's intent, and what their broadcasts start in turn, until none
     * is left.
     */
    void runServices() throws Exception {
        while (true) {
            // Idling first runs posted work and broadcasts, which may start further services,
            // before the queue is checked.
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent = shadowOf(app).getNextStartedService();
            if (intent == null) {
                return;
            }
            // An intent for any other kind of service is taken off the queue and ignored.
            Class<?> serviceClass = Class.forName(intent.getComponent().getClassName());
            if (serviceClass == AudioService.class) {
                // Flags 0 and start id 1 are fixed, and the same service instance receives every
                // intent.
                audioService.onStartCommand(intent, 0, 1);
            } else if (serviceClass == AudioCacheService.class) {
                cacheService.onStartCommand(intent, 0, 1);
            } else if (IntentService.class.isAssignableFrom(serviceClass)) {
                // Destroyed once its intent is handled, as an IntentService stops itself, so its worker thread ends.
                ServiceController<? extends Service> service = Robolectric.buildService(serviceClass.asSubclass(Service.class)).create();
                // onHandleIntent is protected, so it is invoked by reflection on the new service,
                // on the test thread rather than on a worker thread.
                Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
                handle.setAccessible(true);
                handle.invoke(service.get(), intent);
                service.destroy();
            }
        }
    }

    /** Lets the MediaPlayer shadow play each track of the playlist. */
    static void registerEpisodes(Playlist playlist) {
        for (int i = 0; i < playlist.size(); i++) {
            // Each URI becomes a 60000 ms track with no preparation delay.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(playlist.getUri(i)),
                    new ShadowMediaPlayer.MediaInfo(EPISODE_MILLISECONDS, 0));
        }
    }

    /** Lets the MediaPlayer shadow play a downloaded file. */
    static void registerFile(String path) {
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(EPISODE_MILLISECONDS, 0));
    }

    /** What AudioService last handed its MediaPlayer to play. */
    DataSource playerSource() {
        // Reads AudioService's private player field by reflection; the player's shadow remembers
        // the last data source it was given.
        MediaPlayer player = ReflectionHelpers.getField(audioService, "player");
        return shadowOf(player).getDataSource();
    }

    /** The list's row views, laid out. */
    static RecyclerView layOut(Activity activity) {
        RecyclerView recycler = (RecyclerView) activity.findViewById(R.id.recycler);
        // Without a measure and layout pass the RecyclerView creates no row views, and getChildAt
        // returns null. A fixed 1080 by 1920 area gives the first rows room.
        recycler.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        recycler.layout(0, 0, 1080, 1920);
        return recycler;
    }

    void click(Activity activity, int viewId) throws Exception {
        activity.findViewById(viewId).performClick();
        // Services run after every click, so the test sees the state that the click's intents
        // produced.
        runServices();
    }
}
