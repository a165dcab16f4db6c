/*
 * Base for feed item screens that adds star, archive and read actions to the options menu. A press
 * shows progress and hands mFeedItem to CategoryInteractor. A success event replaces mFeedItem
 * with the returned copy that has the same id and updates the matching icon. An error event only
 * hides progress. Subclasses must set mFeedItem and implement showProgress, and events arrive only
 * between onStart and onStop.
 */
package uk.co.garnolia.garnolia.ui.categories.fragments;

import android.os.Bundle;
import android.support.annotation.MainThread;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import de.greenrobot.event.EventBus;

import uk.co.garnolia.garnolia.R;
import uk.co.garnolia.garnolia.data.orm.models.Feed;
import uk.co.garnolia.garnolia.interactors.server.CategoryInteractor;
import uk.co.garnolia.garnolia.ui.common.LoggingFragment;

public abstract class FeedActionFragment extends LoggingFragment {
    /**
     * Set by subclasses once the item is loaded; until then every menu action is ignored.
     */
    protected Feed mFeedItem;
    MenuItem mStar;
    MenuItem mArchive;
    MenuItem mRead;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this call onCreateOptionsMenu is never invoked and the three action items never
        // appear.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.category_menu_actions, menu);
        // The menu items stay null until the menu is created, which is why the icon setters check
        // for null.
        mStar = menu.findItem(R.id.action_star);
        mArchive = menu.findItem(R.id.action_remove);
        mRead = menu.findItem(R.id.action_read);
        setActionButtonsVisible();
        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Needs onCreateOptionsMenu to have found all three items first, because it dereferences them
     * without checks.
     */
    public void setActionButtonsVisible() {
        mStar.setVisible(true);
        mArchive.setVisible(true);
        mRead.setVisible(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Returning false leaves the press unhandled while no item is loaded.
        if (mFeedItem == null) {
            return false;
        }

        // Handle presses on the action bar items
        if (item.getItemId() == R.id.action_star) {
            showProgress(true);
            CategoryInteractor.starItems(mFeedItem);
        } else if (item.getItemId() == R.id.action_remove) {
            showProgress(true);
            CategoryInteractor.archiveItems(mFeedItem);
        } else if (item.getItemId() == R.id.action_read) {
            showProgress(true);
            CategoryInteractor.readItems(mFeedItem);
        }
        return super.onOptionsItemSelected(item);
    }

    @SuppressWarnings("unused")
    public void onEventMainThread(CategoryInteractor.StarItemsSuccessEvent event) {
        // The returned feeds are matched by id rather than by reference, and the matching copy
        // becomes the new mFeedItem, so later actions send its updated flags.
        for (Feed feedItem : event.getFeeds()) {
            if (feedItem.getId().equals(mFeedItem.getId())) {
                mFeedItem = feedItem;
                showProgress(false);
                setStarred(feedItem.getStarred() == 1);
            }
        }
    }

    @SuppressWarnings("unused")
    public void onEventMainThread(CategoryInteractor.StarItemsErrorEvent event) {
        for (Feed feedItem : event.getSourceFeeds()) {
            // Compared by reference, so progress is hidden only if mFeedItem is still the same
            // object that was sent with the request.
            if (feedItem == mFeedItem) {
                showProgress(false);
            }
        }
    }

    @SuppressWarnings("unused")
    public void onEventMainThread(CategoryInteractor.ArchiveItemsSuccessEvent event) {
        for (Feed feedItem : event.getFeeds()) {
            if (feedItem.getId().equals(mFeedItem.getId())) {
                mFeedItem = feedItem;
                showProgress(false);
                setArchived(feedItem.getArchived() == 1);
            }
        }
    }

    @SuppressWarnings("unused")
    public void onEventMainThread(CategoryInteractor.ArchiveItemsErrorEvent event) {
        for (Feed feedItem : event.getSourceFeeds()) {
            if (feedItem == mFeedItem) {
                showProgress(false);
            }
        }
    }

    @SuppressWarnings("unused")
    public void onEventMainThread(CategoryInteractor.ReadItemsSuccessEvent event) {
        for (Feed feedItem : event.getFeeds()) {
            if (feedItem.getId().equals(mFeedItem.getId())) {
                mFeedItem = feedItem;
                showProgress(false);
                setRead(feedItem.getRead() == 1);
            }
        }
    }

    @SuppressWarnings("unused")
    public void onEventMainThread(CategoryInteractor.ReadItemsErrorEvent event) {
        for (Feed feedItem : event.getSourceFeeds()) {
            if (feedItem == mFeedItem) {
                showProgress(false);
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Subscribes the subclass's handlers too, since the bus registers the whole object.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    /**
     * A value of true shows the filled star icon; nothing happens before the menu exists.
     */
    protected void setStarred(boolean starSelected) {
        if (mStar != null) {
            if (starSelected) {
                mStar.setIcon(R.drawable.ic_white_star_on_24dp);
            } else {
                mStar.setIcon(R.drawable.ic_white_star_off_24dp);
            }
        }
    }

    /**
     * A value of true shows the delete-off icon, false the plain delete icon.
     */
    protected void setArchived(boolean archivedSelected) {
        if (mArchive != null) {
            if (archivedSelected) {
                mArchive.setIcon(R.drawable.ic_white_delete_off_24dp);
            } else {
                mArchive.setIcon(R.drawable.ic_white_delete_24dp);
            }
        }
    }

    /**
     * A value of true shows the opened-mail icon, false the closed one.
     */
    protected void setRead(boolean readSelected) {
        if (mRead != null) {
            if (readSelected) {
                mRead.setIcon(R.drawable.ic_white_email_read_24dp);
            } else {
                mRead.setIcon(R.drawable.ic_white_email_24dp);
            }
        }
    }

    /**
     * Called from the menu handlers and the bus callbacks to show or hide the subclass's own
     * progress indicator.
     */
    @MainThread
    public abstract void showProgress(final boolean show);

}
