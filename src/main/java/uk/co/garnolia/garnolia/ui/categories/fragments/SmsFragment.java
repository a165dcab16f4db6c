/*
 * Shows one feed message and inherits the star, archive and read actions of FeedActionFragment.
 * The id must be the only jump item. onStart looks the item up locally, draws any cached copy,
 * then always fetches it from the server with progress shown. A fetch success redraws the screen,
 * while an empty result or an error shows a toast and finishes the activity. Each handler ignores
 * events for other ids, because the default bus is shared.
 */
package uk.co.garnolia.garnolia.ui.categories.fragments;

import android.os.Bundle;
import android.support.annotation.MainThread;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.picasso.Picasso;

import uk.co.garnolia.garnolia.R;
import uk.co.garnolia.garnolia.data.orm.models.Feed;
import uk.co.garnolia.garnolia.interactors.local.CategoryQueryInteractor;
import uk.co.garnolia.garnolia.interactors.server.CategoryInteractor;
import uk.co.garnolia.garnolia.utils.BundleUtils;
import uk.co.garnolia.garnolia.utils.DateUtils;
import uk.co.garnolia.garnolia.utils.ToastUtils;

public class SmsFragment extends FeedActionFragment {
    /**
     * Stays null when the arguments do not hold exactly one jump item.
     */
    private String contentId;

    ImageView mIcon;
    TextView mAuthor;
    TextView mPubDate;
    TextView mTitle;
    TextView mRegarding;
    TextView mMessage;
    ProgressBar mProgressBar;


    public SmsFragment() {}

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_sms, container, false);
        mIcon = (ImageView) rootView.findViewById(R.id.icon);
        mAuthor = (TextView) rootView.findViewById(R.id.author);
        mPubDate = (TextView) rootView.findViewById(R.id.pubDate);
        mTitle = (TextView) rootView.findViewById(R.id.title);
        mRegarding = (TextView) rootView.findViewById(R.id.regarding);
        mMessage = (TextView) rootView.findViewById(R.id.message);
        mProgressBar = (ProgressBar) rootView.findViewById(R.id.progressBar);

        String[] jumpItems = BundleUtils.getJumpItemsFromBundle(getArguments());
        // The views are bound first so that onItemNotFound can hide the progress bar here; exactly
        // one jump item is required.
        if (jumpItems == null || jumpItems.length != 1) {
            onItemNotFound();
        } else {
            contentId = jumpItems[0];
        }
        return rootView;
    }

    @Override
    public void onStart() {
        // super.onStart registers on the EventBus before the query is issued, so the local result
        // reaches this fragment.
        super.onStart();
        CategoryQueryInteractor.queryForFeedById(contentId);
    }

    @SuppressWarnings("unused")
    public void onEventMainThread(CategoryQueryInteractor.QueryForFeedByIdEvent event) {
        // The server fetch runs whether or not a local copy was found, so a cached item is shown
        // at once and then refreshed.
        if (event.getId().equals(contentId)) {
            if (event.getFeed() != null) {
                setViewContent(event.getFeed());
            }
            showProgress(true);
            CategoryInteractor.fetchFeedById(contentId);
        }
    }

    @SuppressWarnings("unused")
    public void onEventMainThread(CategoryInteractor.FetchFeedByIdSuccessEvent event) {
        if (event.getFeedId().equals(contentId)) {
            // An empty list means not found. Otherwise only the feed with the same id is drawn; if
            // none matches, the view is unchanged and progress stays visible.
            if (event.getFeeds().size() == 0) {
                onItemNotFound();
            } else {
                for (Feed feedItem : event.getFeeds()) {
                    if (feedItem.getId().equals(contentId)) {
                        setViewContent(feedItem);
                    }
                }
            }
        }
    }

    @SuppressWarnings("unused")
    public void onEventMainThread(CategoryInteractor.FetchFeedByIdErrorEvent event) {
        if (event.getFeedId().equals(contentId)) {
            onItemNotFound();
        }
    }

    @MainThread
    public void setViewContent(Feed feedItem) {
        // Storing the item enables the inherited menu actions, which ignore presses while
        // mFeedItem is null.
        mFeedItem = feedItem;
        showProgress(false);
        String author = feedItem.getAuthorName();
        String pubDate = feedItem.getCreatedTs();
        String title = feedItem.getSubject();
        String regarding = feedItem.getRegarding();
        String message = feedItem.getMsg();
        String authorImageUrl = feedItem.getAuthorImg();

        // Author
        if ( author != null) {
            mAuthor.setText(author);
        }

        // Date posted
        if (pubDate != null) {
            mPubDate.setText("Posted " + DateUtils.formatDateTimeString(getContext(), pubDate));
        }

        // Set title
        if (title != null) {
            mTitle.setText(title);
        }
        // The regarding line is hidden when it is null or empty, and its bold label is rendered as
        // HTML.
        if (regarding != null && !regarding.equals("")) {
            mRegarding.setVisibility(View.VISIBLE);
            mRegarding.setText(Html.fromHtml("<strong>Regarding:</strong> " + regarding));
        } else {
            mRegarding.setVisibility(View.GONE);
        }

        // Set message
        if (message != null) {
            mMessage.setText(message);
        }

        // Set logo
        if ( authorImageUrl != null) {
            // Picasso shows the launcher icon until the image loads, then scales it to 100 by 100
            // pixels with a centre crop.
            Picasso.with(getContext()).load(authorImageUrl)
                    .placeholder(R.drawable.ic_launcher)
                    .resize(100, 100)
                    .centerCrop()
                    .into(mIcon);
        }

        // A flag value of 1 means set; these calls bring the menu icons in line with the item
        // drawn.
        setStarred(feedItem.getStarred() == 1);
        setArchived(feedItem.getArchived() == 1);
        setRead(feedItem.getRead() == 1);
    }

    @MainThread
    public void showProgress(final boolean show) {
        mProgressBar.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    @MainThread
    private void onItemNotFound() {
        showProgress(false);
        ToastUtils.makeText("Item not found", Toast.LENGTH_SHORT);
        getActivity().finish();
    }

}
