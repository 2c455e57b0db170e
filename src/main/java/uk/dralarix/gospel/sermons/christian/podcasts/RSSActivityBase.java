/*
 * The activity and its PlaylistsFragmentBase share the feed's state: the fragment holds the
 * articles, the error message and whether a load has run or still runs, while the activity only
 * reads them through getItems and getErrorMessage. onCreate finds or adds the fragment and builds
 * the list; each onResume then links the screen to the fragment through its screen field and calls
 * loadFeed. When a load ends, the fragment calls onFeedLoaded on the linked screen, which hides
 * the indicator and redraws the list. onDestroy unlinks the screen, and clicks on articles, the
 * reload action and the refresh menu item all come back through this class.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateUtils;
import android.view.Menu;
import android.view.MenuItem;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

/**
 * The base of the RSS screens: it loads the feed that getFeedUrl names (of type getFeedType) through
 * the screen's PlaylistsFragmentBase, lists its articles in the RecyclerView (R.id.recycler) through
 * the adapter createAdapter gives, and opens an article in getContentActivityClass. The screen's
 * refresh indicator is shown while a load runs; loadFeed(true) loads the feed again.
 */
public abstract class RSSActivityBase extends AndromoActivity
        implements RssListAdapter.OnItemClickListener, RssListAdapter.ItemSource {

    /**
     * How the list lays out its articles.
     */
    public static final class ViewType {
        /**
         * The articles one under another.
         */
        public static final int DEFAULT = 0;

        private ViewType() {
        }
    }

    /**
     * One article of a feed. Any field is null when the feed does not give it.
     */
    public static class FeedItem implements Serializable {
        public String title;
        /**
         * The date as the feed writes it, e.g. "Sun, 05 May 2024 09:00:00 +0000".
         */
        public String date;
        /**
         * HTML.
         */
        public String description;
        public String link;
        /**
         * Address of the article's image.
         */
        public String image;
    }

    /**
     * The article a content activity shows, a FeedItem.
     */
    public static final String EXTRA_ITEM = "uk.dralarix.gospel.sermons.christian.podcasts.extra.RSS_ITEM";
    /**
     * The intent a content activity's home button starts, from createHomeIntent.
     */
    public static final String EXTRA_HOME_INTENT = "uk.dralarix.gospel.sermons.christian.podcasts.extra.HOME_INTENT";

    /**
     * The tag onCreate uses to find a fragment that outlived an earlier instance of the screen.
     */
    private static final String PLAYLISTS_FRAGMENT_TAG = "PlaylistsFragment";

    /**
     * Set in onCreate; every later method uses it without a null check.
     */
    private PlaylistsFragmentBase playlistsFragment;
    /**
     * Made once in each onCreate and notified by onFeedLoaded after every ended load.
     */
    private RecyclerView.Adapter adapter;

    /**
     * The fragment that loads the feed and keeps its articles.
     */
    public abstract PlaylistsFragmentBase getPlaylistsFragment();

    protected abstract RecyclerView.Adapter createAdapter();

    /**
     * One of ViewType.
     */
    protected abstract int getViewType();

    /**
     * Read at each load, so a changed address takes effect with the next loadFeed.
     */
    protected abstract String getFeedUrl();

    /**
     * "RSS", or "ATOM" for an Atom feed.
     */
    protected abstract String getFeedType();

    /**
     * Whether the refresh menu item, and a click on the list's error, load the feed again.
     */
    protected abstract boolean isRefreshEnabled();

    /**
     * Called from loadFeed whenever the fragment is still loading after the load request.
     */
    protected abstract void showRefreshIndicator();

    /**
     * Called from onFeedLoaded, also when loadFeed finds no load running.
     */
    protected abstract void hideRefreshIndicator();

    /**
     * The activity that shows one article, started with EXTRA_ITEM and EXTRA_HOME_INTENT.
     */
    protected abstract Class<?> getContentActivityClass();

    /**
     * The intent that reopens this screen from its content activity's home button.
     */
    protected abstract Intent createHomeIntent();

    @Override
    protected String getActivityType() {
        return "RSS";
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A retained fragment survives recreation and is found here again; otherwise the screen's
        // own is added, unless an older screen that still lives holds it (its destruction would
        // detach it from this one's fragment manager too).
        FragmentManager fragmentManager = getSupportFragmentManager();
        playlistsFragment = (PlaylistsFragmentBase) fragmentManager.findFragmentByTag(PLAYLISTS_FRAGMENT_TAG);
        if (playlistsFragment == null) {
            playlistsFragment = getPlaylistsFragment();
            if (!playlistsFragment.isAdded()) {
                fragmentManager.beginTransaction().add(playlistsFragment, PLAYLISTS_FRAGMENT_TAG).commit();
            }
        }

        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // For any other view type no layout manager is set here.
        if (getViewType() == ViewType.DEFAULT) {
            recyclerView.setLayoutManager(new LinearLayoutManager(this));
        }
        adapter = createAdapter();
        recyclerView.setAdapter(adapter);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Set before loadFeed runs, so the screen is already linked when a load starts.
        playlistsFragment.screen = this;
        // Starts the first load, or shows the state of one that ran or still runs in the fragment.
        loadFeed(false);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A newer screen may have taken the fragment over already.
        if (playlistsFragment.screen == this) {
            playlistsFragment.screen = null;
        }
    }

    /**
     * Loads the feed: always when refresh is true, otherwise only when the fragment holds no load
     * that ran or still runs.
     */
    protected final void loadFeed(boolean refresh) {
        // A refresh starts a new load even while one runs. Without refresh, for example when the
        // fragment is already loaded after a rotation, nothing is loaded and the kept articles are
        // shown again.
        if (refresh || !(playlistsFragment.isLoaded() || playlistsFragment.isLoading())) {
            playlistsFragment.load(getFeedUrl(), getFeedType());
        }
        // Checked after the load request, so a load that has already ended when load returns goes
        // straight to onFeedLoaded.
        if (playlistsFragment.isLoading()) {
            showRefreshIndicator();
        } else {
            onFeedLoaded();
        }
    }

    /**
     * Called by the fragment when a load has ended.
     */
    final void onFeedLoaded() {
        // Runs from the fragment and also from loadFeed when nothing is loading, so it may run
        // more than once for one load.
        hideRefreshIndicator();
        adapter.notifyDataSetChanged();
    }

    @Override
    public List<FeedItem> getItems() {
        // The articles and error live in the fragment, so they outlast a recreation of the screen.
        return playlistsFragment.getItems();
    }

    @Override
    public String getErrorMessage() {
        return playlistsFragment.getErrorMessage();
    }

    @Override
    public void onItemClick(FeedItem item) {
        Intent intent = new Intent(this, getContentActivityClass());
        intent.putExtra(EXTRA_ITEM, item);
        // The home intent is made now and travels with the article to the content activity.
        intent.putExtra(EXTRA_HOME_INTENT, createHomeIntent());
        // As the podcast screens open an episode: after the interstitial, if any.
        AdLoader.showInterstitial(this, new IntentLauncher(this, intent));
    }

    @Override
    public void onReloadClick() {
        // Forced: it loads even when articles are already there.
        loadFeed(true);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem refreshItem = menu.findItem(R.id.refresh);
        // A menu without a refresh item is left as it is.
        if (refreshItem != null) {
            refreshItem.setVisible(isRefreshEnabled());
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Forces a new load, the same as onReloadClick.
        if (item.getItemId() == R.id.refresh) {
            loadFeed(true);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * A feed's date for display, as a short date; the feed's own text when it is no date.
     */
    static String formatDate(Context context, String date) {
        Date parsed = DateParser.parse(date);
        // Text that gives no date comes back unchanged, e.g. "yesterday" stays "yesterday"; a null
        // date becomes "".
        if (parsed == null) {
            return date != null ? date : "";
        }
        // A date with the month abbreviated and no time of day; the order of day and month follows
        // the device's locale.
        return DateUtils.formatDateTime(context, parsed.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH);
    }
}
