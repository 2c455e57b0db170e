/*
 * Displays a single feed article that arrives serialized in the starting intent. onCreate first
 * takes the article from the intent and only then calls the superclass, so getActivityTitle can
 * already read it. It then fills the title, date, image, HTML description and link button from
 * that article. Each optional part is hidden or left blank when its value is missing. The up
 * button returns to the list through a home intent that also comes from the starting intent, or
 * leaves the choice to the superclass when there is none.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;

/**
 * Shows one article of an RSS screen (RSSActivityBase.EXTRA_ITEM): its image, title, date and
 * description, with a button that opens the article's link in the browser. The home button starts
 * the list's home intent (RSSActivityBase.EXTRA_HOME_INTENT).
 */
public class RSSClassicContentActivity extends AndromoActivity {
    /**
     * Set once in onCreate and read by every other method; it must be non-null from the superclass
     * call on, since the title and views dereference it unchecked.
     */
    private RSSActivityBase.FeedItem item;

    @Override
    public String[] getActivityClasses() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitle() {
        return item.title != null ? item.title : "";
    }

    @Override
    protected String getActivityType() {
        return "RSS";
    }

    @Override
    protected void setContentLayout() {
        setContentView(R.layout.rss_content);
    }

    @Override
    protected boolean isHomeActivity() {
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The article is needed by getActivityTitle, which AndromoActivity.onCreate calls.
        item = (RSSActivityBase.FeedItem) getIntent().getSerializableExtra(RSSActivityBase.EXTRA_ITEM);
        // The starting intent has to carry EXTRA_ITEM: the lines below read item's fields with no
        // null check on item itself.
        super.onCreate(savedInstanceState);

        ((TextView) findViewById(R.id.rss_content_title)).setText(item.title);
        ((TextView) findViewById(R.id.rss_content_date)).setText(RSSActivityBase.formatDate(this, item.date));

        ImageView imageView = (ImageView) findViewById(R.id.rss_content_image);
        // Articles without an image lose the image view entirely, so the title moves up rather
        // than leaving an empty gap.
        if (item.image != null) {
            Glide.with(this).load(item.image).into(imageView);
        } else {
            imageView.setVisibility(View.GONE);
        }

        WebView webView = (WebView) findViewById(R.id.rss_content_description);
        // The article's link is the base URL, so relative links and images in the description
        // resolve against it; a null description loads an empty page.
        webView.loadDataWithBaseURL(item.link, item.description != null ? item.description : "", "text/html", "UTF-8", null);

        View linkButton = findViewById(R.id.rss_content_link);
        // Only articles with a link get a working button; otherwise the button is removed from the
        // layout.
        if (item.link != null) {
            linkButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        UriUtils.openUrl(RSSClassicContentActivity.this, item.link);
                    } catch (ActivityNotFoundException e) {
                        // Opening the link can fail when no installed app handles it; the user
                        // sees a short toast instead of a crash.
                        Toast.makeText(RSSClassicContentActivity.this, R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                    }
                }
            });
        } else {
            linkButton.setVisibility(View.GONE);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        // The home intent is read on every menu selection; for other items, or when the extra is
        // absent, the superclass decides.
        Intent homeIntent = getIntent().getParcelableExtra(RSSActivityBase.EXTRA_HOME_INTENT);
        if (menuItem.getItemId() == android.R.id.home && homeIntent != null) {
            startActivity(homeIntent);
            // Finishing keeps this article screen from staying on the back stack beneath the
            // restarted list.
            finish();
            return true;
        }
        return super.onOptionsItemSelected(menuItem);
    }
}
