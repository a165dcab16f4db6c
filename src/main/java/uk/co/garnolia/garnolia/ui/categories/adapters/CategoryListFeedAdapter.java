/*
 * Adapts a list of feeds for a RecyclerView, with an optional footer row appended after the last
 * feed. Selection is kept in a synchronized map keyed by feed id, so it survives holder recycling
 * and content reloads. Binding fills each holder from its feed, restores its flip and selection
 * state, and attaches listeners that toggle the selection and report it to the SelectionListener.
 * The star control shows a progress indicator and hands the starring work to a
 * DatabaseQueryRunnable. notifyDataSetChangedSafe lets callers off the main thread trigger a
 * refresh.
 */
package uk.co.garnolia.garnolia.ui.categories.adapters;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.Data;
import uk.co.garnolia.garnolia.R;
import uk.co.garnolia.garnolia.data.orm.models.Feed;
import uk.co.garnolia.garnolia.interactors.common.DatabaseQueryRunnable;
import uk.co.garnolia.garnolia.interactors.server.CategoryInteractor;
import uk.co.garnolia.garnolia.service.ContextService;
import uk.co.garnolia.garnolia.utils.DateUtils;
import uk.co.garnolia.garnolia.view.FlipImageView;

public class CategoryListFeedAdapter extends CategoryListAdapter<Feed, CategoryListFeedAdapter.FeedOrFooterHolder> {

    /**
     * View type codes returned by getItemViewType and switched on in onCreateViewHolder.
     */
    private static final int VIEW_TYPE_FEED = 0;
    private static final int VIEW_TYPE_FOOTER = 1;

    /**
     * Bound to the main looper so that posted refreshes run on the UI thread.
     */
    Handler mHandler;

    /**
     * Keyed by feed id, so selecting the same feed twice keeps one entry. The map instance is
     * replaced in setContent, and compound reads lock on the current instance.
     */
    Map<String, Feed> selectedFeeds = Collections.synchronizedMap(new HashMap<String, Feed>());

    private SelectionListener mSelectionListener;

    /**
     * Author image size in pixels, derived from 48dp; at a display density of 2.0 this is 96.
     */
    private int mImageXandY;
    private boolean mShowFooter = false;

    public CategoryListFeedAdapter(Context context, List<Feed> content) {
        super(content);
        final Resources resources = context.getResources();
        mImageXandY = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 48, resources.getDisplayMetrics());
        mHandler = new Handler(Looper.getMainLooper());
    }

    public int getSelectedItemsSize() { return selectedFeeds.size(); }

    /**
     * Copies the values under the map lock so callers get a snapshot that later selection changes
     * cannot alter.
     */
    public List<Feed> getSelectedItems() {
        List<Feed> list = new ArrayList<>();
        synchronized (selectedFeeds) {
            for (Feed feed : selectedFeeds.values()) {
                list.add(feed);
            }
        }
        return list;
    }

    /**
     * Locking keeps the size used for the array and the keys copied consistent with each other.
     */
    public String[] getSelectedIds() {
        synchronized (selectedFeeds) {
            return selectedFeeds.keySet().toArray(new String[selectedFeeds.size()]);
        }
    }

    public void clearSelectedItems() {
        synchronized (selectedFeeds) {
            selectedFeeds.clear();
        }
    }

    private void addSelectedItem(Feed feed) {
        if (feed != null) {
            synchronized (selectedFeeds) {
                selectedFeeds.put(feed.getId(), feed);
            }
        }
    }

    private void removeSelectedItem(Feed feed) {
        if (feed != null) {
            synchronized (selectedFeeds) {
                selectedFeeds.remove(feed.getId());
            }
        }
    }

    private boolean isItemSelected(Feed feed) {
        // No explicit lock is needed here, because a synchronized map already locks its single
        // containsKey call.
        return feed == null ? false : selectedFeeds.containsKey(feed.getId());
    }

    public void setSelectionListener(SelectionListener listener) {
        mSelectionListener = listener;
    }

    /**
     * Expects setSelectionListener to have been called before the first flip click. An empty
     * selection reports allItemsUnselected; otherwise the listener receives a fresh list copy.
     */
    private void notifySelectionStatus() {
        if (getSelectedItemsSize() == 0) {
            mSelectionListener.allItemsUnselected();
        } else {
            mSelectionListener.someItemsSelected(getSelectedItems());
        }
    }

    /**
     * Returns an index into content, which matches the adapter position because the footer only
     * ever comes last. Returns -1 when nothing is selected.
     */
    public int getFirstSelectedPosition() {
        //find the first item to be selected
        for (int i = 0; i < content.size(); i++) {
            final Feed feed = content.get(i);
            if (isItemSelected(feed)) return i;
        }
        return -1;
    }


    public void setShowFooter(boolean showFooter) {

        // if removing footer, have to remove last row
        if (mShowFooter && !showFooter) {
            mShowFooter = showFooter;
            notifyItemRemoved(getItemCount());
        }
        // if adding footer, have to add last row
        else if (!mShowFooter && showFooter){
            // After showing the footer with 10 feeds, getItemCount() is 11, so the inserted footer
            // position is 10.
            mShowFooter = showFooter;
            notifyItemInserted(getItemCount() - 1);
        }
    }

    @Override
    public int getItemCount() {
        return (mShowFooter) ? super.getItemCount() + 1 : super.getItemCount();
    }

    @Override
    public int getItemViewType(int pos) {
        // Only the last position can be the footer, and only while mShowFooter is set.
        final boolean isFooterView = mShowFooter && (pos == getItemCount() - 1);
        return isFooterView ? VIEW_TYPE_FOOTER : VIEW_TYPE_FEED;
    }

    @Override
    public FeedOrFooterHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final Context context = parent.getContext();
        LayoutInflater inflater = LayoutInflater.from(context);
        FeedOrFooterHolder viewHolder;
        // The footer gets the base holder type, which onBindViewHolder skips because it is not a
        // FeedViewHolder.
        if (viewType == VIEW_TYPE_FOOTER) {
            // Wraps the footer view in a plain holder.
            View footerView = inflater.inflate(R.layout.listitem_feed_item_footer, parent, false);
            viewHolder = new FeedOrFooterHolder(footerView);
        } else {
            // Inflate the custom layout
            View feedView = inflater.inflate(R.layout.listitem_feed_item, parent, false);
            // Return a new holder instance
            viewHolder = new FeedViewHolder(feedView);
        }
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(final FeedOrFooterHolder feedOrFooterHolder, int pos) {

        // Holders are recycled, so every bind resets text, visibility, listeners and selection
        // state from the feed at this position.
        if (feedOrFooterHolder instanceof FeedViewHolder) {
            final FeedViewHolder holder = (FeedViewHolder) feedOrFooterHolder;
            final Context context = holder.itemHolder.getContext();
            final Feed feed = getItem(pos);

            if (feed != null) {
                holder.setFeed(feed);

                holder.author.setText(feed.getAuthorName() + " - " + feed.getRegarding());
                holder.pubDate.setText(DateUtils.formatDateTimeString(context, feed.getCreatedTs()));
                holder.title.setText(feed.getSubject());

                // Each click immediately swaps the star for the progress view. The runnable marks
                // the feed as starring, persists that flag, then calls the interactor.
                holder.starContainer.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        holder.star.setVisibility(View.GONE);
                        holder.starProgress.setVisibility(View.VISIBLE);

                        new DatabaseQueryRunnable(null) {

                            @Override
                            public void safeRun() throws SQLException, ContextService.ServiceMissingException {
                                feed.setSettingStarred(true);
                                feed.update();
                                CategoryInteractor.starItems(feed);
                            }
                        };
                    }
                });

                //transient state while the star request is in progress
                if (feed.isSettingStarred()) {
                    holder.starProgress.setVisibility(View.VISIBLE);
                    holder.star.setVisibility(View.GONE);
                } else {
                    holder.starProgress.setVisibility(View.GONE);
                    holder.star.setVisibility(View.VISIBLE);

                    // Only a starred value of exactly 1 shows the filled star; any other value
                    // shows the empty one.
                    if (feed.getStarred() == 1) {
                        holder.star.setImageResource(R.drawable.ic_yellow_star_on_48dp);
                    } else {
                        holder.star.setImageResource(R.drawable.ic_grey_dark_star_off_48dp);
                    }
                }

                refreshDrawable(feed, holder, context);

                Picasso.with(context)
                        .load(feed.getAuthorImg())
                        .resize(mImageXandY, mImageXandY)
                        .centerCrop();

                // Restores the flip from the selection map, because a recycled holder may still
                // show the state of another feed.
                final boolean selected = isItemSelected(feed);
                if (selected) {
                    holder.icon.setFlipped(true, false);
                } else {
                    holder.icon.setFlipped(false, false);
                }

                // if we have bitmap, set it, otherwise hide the school icon
                final Bitmap schoolLogoBitmap = feed.getSchoolBitmap();
                if (schoolLogoBitmap == null) {
                    holder.schoolIcon.setVisibility(View.GONE);
                } else {
                    holder.schoolIcon.setVisibility(View.VISIBLE);
                    holder.schoolIcon.setImageBitmap(schoolLogoBitmap);
                }

                // Delegating to the flip view sends taps on the school icon through the same
                // toggle and callback path.
                holder.schoolIcon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // When user touches the school icon, we 'fake' the on click of FlipImageView,
                        // so that we still select/deselect the feed,
                        // and that we set the correct selection background on the item holder
                        holder.icon.performClick();
                    }
                });

                holder.icon.setOnFlipListener(new FlipImageView.OnFlipListener() {
                    @Override
                    public void onClick(FlipImageView view) {
                        // Toggles membership in the map first, then redraws the background and
                        // icon from the new state, then informs the listener.
                        final boolean selected;

                        if (isItemSelected(feed)) {
                            selected = false;
                            removeSelectedItem(feed);
                        } else {
                            selected = true;
                            addSelectedItem(feed);
                        }
                        refreshBackground(selected, holder, holder.getItemHolder(), context, feed);
                        refreshDrawable(feed, holder, view.getContext());

                        //call back
                        notifySelectionStatus();
                    }

                    @Override
                    public void onFlipStart(FlipImageView view) {

                    }

                    @Override
                    public void onFlipEnd(FlipImageView view) {

                    }
                });

                //initialize the colours, etc
                refreshBackground(selected, holder, holder.getItemHolder(), context, feed);
            }
        }
    }

    /**
     * Category 1 picks the read or unread email icon from its read flag; 2, 3 and 5 have their own
     * icons. Any other value, such as 4, keeps the default email icon.
     */
    private void refreshDrawable(Feed feed, FeedViewHolder holder, Context context) {
        //set the correct icon - use category
        int iconResId = R.drawable.ic_grey_dark_email_48dp;
        if (feed.getCategory() == 1) {

            if (feed.getRead() == 1) {
                iconResId = R.drawable.ic_grey_dark_email_read_48dp;
            } else {
                iconResId = R.drawable.ic_grey_dark_email_48dp;
            }

        } else if (feed.getCategory() == 2) {
            iconResId = R.drawable.ic_grey_dark_sms_48dp;
        } else if (feed.getCategory() == 3) {
            iconResId = R.drawable.ic_grey_dark_form_48dp;
        } else if (feed.getCategory() == 5) {
            iconResId = R.drawable.ic_grey_dark_parent_48dp;
        }

        holder.icon.setDrawable(context.getResources().getDrawable(iconResId));
    }

    /**
     * Category 3 counts as read when completed is 1; all other categories use the read flag. The
     * selector drawable chosen here styles itself from the selected state set just after it.
     */
    private void refreshBackground(boolean isSelected, FeedViewHolder holder, View dynamicallyColoredView, Context context, Feed feed) {

        final boolean isFeedRead;

        if (feed.getCategory() == 3) {
            isFeedRead = feed.getCompleted() == 1;
        } else {
            isFeedRead = feed.getRead() == 1;
        }

        //set the correct state - read
        //the presence of the drawable
        // sets the colours appropriately
        int resBackgroundCode;
        if (isFeedRead) {
            resBackgroundCode = R.drawable.selector_feed_read;
        } else {
            resBackgroundCode = R.drawable.selector_feed_unread;
        }
        dynamicallyColoredView.setBackgroundResource(resBackgroundCode);
        dynamicallyColoredView.setSelected(isSelected);
    }

    public static interface SelectionListener {
        public void allItemsUnselected();
        public void someItemsSelected(List<Feed> selectedItems);
    }

    /**
     * Posting through the main-looper handler lets background threads request a full refresh,
     * which then runs on the UI thread.
     */
    public void notifyDataSetChangedSafe() {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                notifyDataSetChanged();
            }
        });
    }

    public boolean thereAreItemsSelected() {
        // Builds a full copy only to test its size.
        return this.getSelectedItems().size() > 0;
    }

    /**
     * The plain setContent runs first; its pruned selection is then cleared and rebuilt from the
     * restored ids. Only ids that match a feed in the new content are selected, and a repeated id
     * just overwrites the same key.
     */
    public void setContent(List<Feed> newContent, String[] selectedIdsFromRestoredState) {
        setContent(newContent);

        //and sort out pre-selection
        clearSelectedItems();

        // Each feed is compared against every restored id, so the cost grows with feeds times ids.
        // A null selectedIdsFromRestoredState would throw here.
        for(Feed feed: this.content) {
            for(String id: selectedIdsFromRestoredState) {
                if (feed.getId().equals(id)) {
                    addSelectedItem(feed);
                }
            }
        }
    }

    @Override
    public void setContent(List<Feed> feeds) {
        super.setContent(feeds);

        // Building a new map keeps only selections whose id is still present, and stores the new
        // Feed objects in place of the old ones.
        Map<String, Feed> stillSelectedFeeds = Collections.synchronizedMap(new HashMap<String, Feed>());

        //keep only the selected feeds that are still present
        for(Feed feed: feeds) {
                if (selectedFeeds.containsKey(feed.getId())) {
                    stillSelectedFeeds.put(feed.getId(), feed);
                }
        }

        selectedFeeds = stillSelectedFeeds;
    }

    /**
     * Lombok's Data generates the accessors used elsewhere, such as setFeed and getItemHolder.
     */
    @Data
    public class FeedViewHolder extends FeedOrFooterHolder {

        ImageView schoolIcon;
        View itemHolder;
        FlipImageView icon;
        View starContainer;
        ImageView star;
        TextView author;
        TextView pubDate, title, status;
        View starProgress;
        /**
         * Set on every bind, so the click listener below always reads the feed currently shown.
         */
        Feed feed;

        public FeedViewHolder(View itemView) {
            super(itemView);
            itemHolder = itemView.findViewById(R.id.itemHolder);
            starProgress = itemView.findViewById(R.id.starProgress);
            icon = (FlipImageView) itemView.findViewById(R.id.icon);
            schoolIcon = (ImageView) itemView.findViewById(R.id.schoolIcon);
            starContainer = itemView.findViewById(R.id.starContainer);
            star = (ImageView) itemView.findViewById(R.id.star);
            author = (TextView) itemView.findViewById(R.id.author);
            pubDate = (TextView) itemView.findViewById(R.id.pubDate);
            title = (TextView) itemView.findViewById(R.id.title);
            status = (TextView) itemView.findViewById(R.id.status);

            itemHolder.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The click is ignored if no listener is set or if the holder has not yet been
                    // bound to a feed.
                    if (mOnItemClickListener != null && FeedViewHolder.this.feed != null) {
                        mOnItemClickListener.onClick(v, FeedViewHolder.this.feed);
                    }
                }
            });
        }
    }

    /**
     * Shared base type that lets the adapter hold both footer and feed rows; footer rows use it
     * directly.
     */
    public class FeedOrFooterHolder extends RecyclerView.ViewHolder {
        public FeedOrFooterHolder(View itemView) {
            super(itemView);
        }
    }
}
