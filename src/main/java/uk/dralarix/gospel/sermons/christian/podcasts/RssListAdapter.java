/*
 * Feeds a RecyclerView from an ItemSource that it queries on every call and never copies. Rows are
 * one of two kinds: an article row for each item, or a single message row that replaces all of
 * them when there are no items and an error exists. Article rows size their image from the list's
 * width and the configured aspect ratio. Clicks go back to the OnItemClickListener as either the
 * article or a reload request.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import java.util.List;

/**
 * Lists a feed's articles: each row shows the article's image, title, date and the text of its
 * description, and a click on it goes to the listener. When the last load failed and left no
 * articles, a single row shows the error instead; with refreshing enabled, a click on that row asks
 * the listener to load the feed again.
 */
public class RssListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * onItemClick receives the article of a tapped row; onReloadClick fires only from the error
     * row, and only when refreshing is enabled.
     */
    public interface OnItemClickListener {
        void onItemClick(RSSActivityBase.FeedItem item);

        void onReloadClick();
    }

    /**
     * Where the adapter reads the articles and the error of the last load.
     */
    public interface ItemSource {
        /**
         * Both methods are called anew for every count, type, bind and click, so they must return
         * the current list and error.
         */
        List<RSSActivityBase.FeedItem> getItems();

        String getErrorMessage();
    }

    private static final int VIEW_TYPE_ITEM = 0;
    private static final int VIEW_TYPE_MESSAGE = 1;

    private final Context context;
    private final OnItemClickListener listener;
    private final ItemSource source;
    private final boolean refreshEnabled;
    /**
     * Width and height parts of the image aspect ratio, from a "width:height" string such as "16:9".
     */
    private final int aspectWidth;
    private final int aspectHeight;

    public RssListAdapter(Context context, OnItemClickListener listener, ItemSource source, boolean refreshEnabled,
                          String imageAspectRatio) {
        this.context = context;
        this.listener = listener;
        this.source = source;
        this.refreshEnabled = refreshEnabled;
        // For example, "16:9" gives 16 and 9; a string without a colon or with non-numeric parts
        // throws here, when the adapter is built.
        String[] parts = imageAspectRatio.split(":");
        this.aspectWidth = Integer.parseInt(parts[0]);
        this.aspectHeight = Integer.parseInt(parts[1]);
    }

    /**
     * An error is shown only when there are no articles; with articles present it is ignored, and
     * with neither the list has zero rows.
     */
    private boolean showsMessage() {
        return source.getItems().isEmpty() && source.getErrorMessage() != null;
    }

    @Override
    public int getItemCount() {
        return showsMessage() ? 1 : source.getItems().size();
    }

    @Override
    public int getItemViewType(int position) {
        // The position is not needed: the message row is either the only row or absent.
        return showsMessage() ? VIEW_TYPE_MESSAGE : VIEW_TYPE_ITEM;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(context);
        if (viewType == VIEW_TYPE_MESSAGE) {
            return new MessageHolder(inflater.inflate(R.layout.rss_list_message, parent, false));
        }
        ItemHolder holder = new ItemHolder(inflater.inflate(R.layout.rss_list_row, parent, false));
        // The image spans the row, its height set from the list's width by the aspect ratio.
        int width = parent.getWidth() - parent.getPaddingLeft() - parent.getPaddingRight();
        // For example, a list 1080 pixels wide inside its padding with 16:9 gives 1080 * 9 / 16 =
        // 607 pixels, the integer division dropping the fraction.
        holder.image.getLayoutParams().height = width * aspectHeight / aspectWidth;
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof MessageHolder) {
            ((MessageHolder) holder).message.setText(context.getString(R.string.error_message, source.getErrorMessage()));
            return;
        }
        ItemHolder itemHolder = (ItemHolder) holder;
        RSSActivityBase.FeedItem item = source.getItems().get(position);
        itemHolder.title.setText(item.title);
        itemHolder.date.setText(RSSActivityBase.formatDate(context, item.date));
        // The description's HTML is reduced to plain text and trimmed for the row's preview.
        itemHolder.description.setText(item.description != null ? Html.fromHtml(item.description).toString().trim() : "");
        if (item.image != null) {
            // Visibility is restored because a recycled holder may have been hidden by an earlier
            // article without an image.
            itemHolder.image.setVisibility(View.VISIBLE);
            Glide.with(context).load(item.image).centerCrop().into(itemHolder.image);
        } else {
            // Clearing cancels any load still pending for a recycled holder, so an earlier
            // article's image cannot land in this row later.
            Glide.clear(itemHolder.image);
            itemHolder.image.setVisibility(View.GONE);
        }
    }

    final class ItemHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        final ImageView image;
        final TextView title;
        final TextView date;
        final TextView description;

        ItemHolder(View view) {
            super(view);
            image = (ImageView) view.findViewById(R.id.rss_item_image);
            title = (TextView) view.findViewById(R.id.rss_item_title);
            date = (TextView) view.findViewById(R.id.rss_item_date);
            description = (TextView) view.findViewById(R.id.rss_item_description);
            view.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            int position = getAdapterPosition();
            // NO_POSITION means the row is being removed or the data is changing; the click is
            // then dropped instead of indexing the list.
            if (position != RecyclerView.NO_POSITION) {
                listener.onItemClick(source.getItems().get(position));
            }
        }
    }

    final class MessageHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        final TextView message;

        MessageHolder(View view) {
            super(view);
            message = (TextView) view.findViewById(R.id.rss_message);
            view.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // With refreshing disabled, the error row shows its message but ignores clicks.
            if (refreshEnabled) {
                listener.onReloadClick();
            }
        }
    }
}
