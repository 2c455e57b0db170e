/*
 * Shows a playlist's episodes as RecyclerView rows. onCreateViewHolder inflates the row layout
 * given at construction, and each RowHolder looks up its three text views once. onBindViewHolder
 * then fills whichever of those views the layout has, using the playlist item and the cache
 * snapshot. setPlaylist and setCache replace the shared data and redraw every row. Clicks and long
 * presses reach the two listeners through the row's current adapter position.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.Date;

/**
 * The rows of a podcast screen's episode list: each shows its episode's title, date and saved
 * play position from the cache snapshot, in the screen's row layout (R.id.title_text,
 * R.id.date_text, R.id.status_text). A touched row goes to the screen's ItemClickListener, a
 * long-pressed one gets its context menu from the screen's ContextMenuListener.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {

    /**
     * Implemented by a screen that hands itself to the adapter for its rows' clicks.
     */
    public interface AdapterClickListener {
    }

    /**
     * Implemented by a screen whose rows show the audio cache's state, handed over with
     * setCache.
     */
    public interface AdapterCacheListener {
    }

    private final Context context;
    private final EpisodeListeners.ItemClickListener clickListener;
    private final EpisodeListeners.ContextMenuListener menuListener;
    /**
     * Inflated for every row. The layout may leave out any of the three text views, because
     * binding skips those it lacks.
     */
    private final int rowLayoutId;
    /**
     * May be null. getItemCount is then 0, so no row is bound against it.
     */
    private Playlist playlist;
    private CacheSnapshot cache;

    public PlaylistAdapter(Context context, EpisodeListeners.ItemClickListener clickListener,
                           EpisodeListeners.ContextMenuListener menuListener, Playlist playlist,
                           CacheSnapshot cache, int rowLayoutId) {
        this.context = context;
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.cache = cache;
        this.rowLayoutId = rowLayoutId;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // The whole list is redrawn, as nothing tells which rows changed.
        notifyDataSetChanged();
    }

    /**
     * Null while no cache service is bound: the rows then show no saved position.
     */
    public void setCache(CacheSnapshot cache) {
        this.cache = cache;
        notifyDataSetChanged();
    }

    /**
     * The AudioItem at the position, or null.
     */
    public Object getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The parent is passed for its layout params, with attachToRoot false, since RecyclerView
        // adds the row itself.
        View row = LayoutInflater.from(parent.getContext()).inflate(rowLayoutId, parent, false);
        return new RowHolder(row);
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        // Binding only happens for positions below getItemCount, so the playlist is not null here.
        AudioItem item = playlist.getItem(position);
        if (holder.titleView != null) {
            holder.titleView.setText(item.title);
        }
        if (holder.dateView != null) {
            Date date = DateParser.parse(item.date);
            // A date DateParser can read is formatted for the device's locale with an abbreviated
            // month. Otherwise the feed's own text is shown, and a missing date gives an empty
            // string.
            String text = date != null
                    ? DateUtils.formatDateTime(context, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH)
                    : (item.date != null ? item.date : "");
            holder.dateView.setText(text);
            // An empty date hides the view rather than leaving a blank line.
            holder.dateView.setVisibility(text.length() > 0 ? View.VISIBLE : View.GONE);
        }
        if (holder.statusView != null) {
            // Without a cache or an item uri the progress is -1. Like 0, it leaves the status
            // empty, so only a positive saved position is formatted.
            int progress = cache != null && item.uri != null ? cache.getProgress(item.uri) : -1;
            holder.statusView.setText(progress > 0 ? TimeFormatter.format(progress) : "");
        }
    }

    /**
     * An inner class, so its handlers reach the adapter's listeners.
     */
    class RowHolder extends RecyclerView.ViewHolder implements View.OnClickListener,
            View.OnCreateContextMenuListener {

        final TextView titleView;
        final TextView dateView;
        final TextView statusView;

        RowHolder(View row) {
            super(row);
            // findViewById gives null for an id the layout lacks, which is why onBindViewHolder
            // checks each view before use.
            titleView = (TextView) row.findViewById(R.id.title_text);
            dateView = (TextView) row.findViewById(R.id.date_text);
            statusView = (TextView) row.findViewById(R.id.status_text);
            row.setOnClickListener(this);
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            // The position is read at click time rather than kept from binding, so it follows rows
            // that have moved since. NO_POSITION, given while the row is being removed or the data
            // has changed and not yet been laid out, drops the click.
            int position = getAdapterPosition();
            if (position != RecyclerView.NO_POSITION && clickListener != null) {
                clickListener.onItemClick(position);
            }
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            // Same position rule as onClick. With no usable position, the listener adds nothing to
            // the menu.
            int position = getAdapterPosition();
            if (position != RecyclerView.NO_POSITION && menuListener != null) {
                menuListener.onCreateItemContextMenu(menu, position);
            }
        }
    }
}
