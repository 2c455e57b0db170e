/*
 * Shows one RSS feed as a list by filling in the hooks of RSSActivityBase. The feed URL and title
 * come from string resources and the feed type is fixed as RSS. The list uses RssListAdapter and
 * opens items in RSSClassicContentActivity, and a swipe-to-refresh gesture reloads the feed. The
 * playlists fragment is kept in a static field, so all instances of this activity share one.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;

public class Rss83355 extends RSSActivityBase {
    private static PlaylistsFragment cachedPlaylistsFragment;
    /**
     * One gate object is shared by all instances, and shouldShowAds asks it with the key "none".
     */
    private static AndromoActivity.AdGate sharedActivityHelper = new AndromoActivity.AdGate();
    private SwipeRefreshLayout swipeContainer;
    private boolean refreshEnabled = true;
    int viewType = RSSActivityBase.ViewType.DEFAULT;

    @Override
    public final String[] getActivityClasses() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final boolean shouldShowAds() {
        return sharedActivityHelper.isAllowed(this, "none");
    }

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.rss_main);
    }

    @Override
    public final PlaylistsFragmentBase getPlaylistsFragment() {
        // Created on first request, then returned to every later instance of this activity in the
        // process, including one recreated after a configuration change.
        if (cachedPlaylistsFragment == null) {
            cachedPlaylistsFragment = new PlaylistsFragment();
        }
        return cachedPlaylistsFragment;
    }

    @Override
    protected final RecyclerView.Adapter createAdapter() {
        // The adapter gets the current refreshEnabled value, which is fixed at true here, and the
        // "16:9" string as passed.
        return new RssListAdapter(this, this, this, this.refreshEnabled, "16:9");
    }

    @Override
    protected final int getViewType() {
        return this.viewType;
    }

    @Override
    protected final String getFeedUrl() {
        return getString(R.string.Rss83355_rss_feed_url);
    }

    @Override
    protected final boolean isRefreshEnabled() {
        return this.refreshEnabled;
    }

    @Override
    protected final String getFeedType() {
        return "RSS";
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Rss83355_activity_title);
    }

    @Override
    protected final void hideRefreshIndicator() {
        // The swipe container is null when the layout has no swipe_container view, and both
        // indicator methods then do nothing.
        if (this.swipeContainer != null) {
            this.swipeContainer.setRefreshing(false);
        }
    }

    @Override
    protected final void showRefreshIndicator() {
        if (this.swipeContainer != null) {
            this.swipeContainer.setRefreshing(true);
        }
    }

    @Override
    protected final Class<?> getContentActivityClass() {
        return RSSClassicContentActivity.class;
    }

    @Override
    protected final Intent createHomeIntent() {
        // Relaunches this same activity. With CLEAR_TOP, an existing instance in the task is
        // brought forward and activities above it are closed.
        Intent intent = new Intent(this, Rss83355.class);
        // FLAG_ACTIVITY_NEW_TASK | FLAG_ACTIVITY_CLEAR_TOP
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("HomeAsUp", true);
        return intent;
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setActivityTitle(R.string.Rss83355_activity_title);
        // Looked up after super.onCreate; if it is not found, swipe refresh is not wired, and a
        // pull on the list calls loadFeed(true) only when it is.
        swipeContainer = (SwipeRefreshLayout) findViewById(R.id.swipe_container);
        if (this.swipeContainer != null) {
            this.swipeContainer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public final void onRefresh() {
                    Rss83355.this.loadFeed(true);
                }
            });
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The list options menu is inflated before the base class adds its own items and decides
        // the return value.
        getMenuInflater().inflate(R.menu.rss_list_options_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
    }
}
