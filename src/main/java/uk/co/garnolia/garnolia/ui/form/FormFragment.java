/*
 * Shows one feed's form, lets the user fill it in, and sends the answers. onCreateView binds the
 * views and the FormAdapter, restores saved answers, and reads the feed id from the arguments.
 * onStart registers on EventBus and asks the local cache for the feed. The events then chain: a
 * cached feed leads to a form query and a missing one to a server fetch, and the same holds for
 * the form. setViewContent draws only once both the feed and the form are known, and it wires the
 * send button, whose save result comes back as another event. On back press with unsaved edits, a
 * confirmation dialog is shown instead of leaving.
 */
package uk.co.garnolia.garnolia.ui.form;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.MainThread;
import android.support.annotation.NonNull;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.picasso.Picasso;

import de.greenrobot.event.EventBus;

import java.util.HashMap;

import uk.co.garnolia.garnolia.R;
import uk.co.garnolia.garnolia.data.orm.models.Feed;
import uk.co.garnolia.garnolia.data.orm.models.Form;
import uk.co.garnolia.garnolia.interactors.local.CategoryQueryInteractor;
import uk.co.garnolia.garnolia.interactors.server.CategoryInteractor;
import uk.co.garnolia.garnolia.ui.common.LoggingFragment;
import uk.co.garnolia.garnolia.ui.common.activity.CommonActivityParent;
import uk.co.garnolia.garnolia.ui.pin.PinActivity;
import uk.co.garnolia.garnolia.utils.ActivityUtils;
import uk.co.garnolia.garnolia.utils.AppBarLayoutNoEmptyScrollBehavior;
import uk.co.garnolia.garnolia.utils.BundleUtils;
import uk.co.garnolia.garnolia.utils.DateUtils;
import uk.co.garnolia.garnolia.utils.ToastUtils;

public class FormFragment extends LoggingFragment {
    ImageView mIcon;
    TextView mAuthor;
    TextView mPubDate;
    TextView mTitle;
    TextView mRegarding;
    AppBarLayout mFormHolder;
    RecyclerView mRecyclerView;
    ProgressBar mProgressBar;
    TextView mNoDataMessage;
    View mAlreadyCompletedScrim;
    View mSendButton;

    FormAdapter mAdapter;

    /**
     * Answers kept across recreation or a stop, applied to the adapter once by setViewContent and
     * then cleared.
     */
    private HashMap<String, String> savedInstanceMap;

    /**
     * Stays null until the options menu is inflated, so setViewContent checks for null before
     * touching it.
     */
    MenuItem mFormCompletedText;

    /**
     * Set only from the arguments, and every event handler ignores events whose id differs from
     * it.
     */
    private String feedId;
    private Feed mFeed;
    private Form mForm;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_form, container, false);

        mIcon = (ImageView)view.findViewById(R.id.icon);
        mAuthor = (TextView)view.findViewById(R.id.author);
        mPubDate = (TextView)view.findViewById(R.id.pubDate);
        mTitle = (TextView)view.findViewById(R.id.title);
        mRegarding = (TextView)view.findViewById(R.id.regarding);
        mFormHolder = (AppBarLayout) view.findViewById(R.id.appBarLayout);
        mRecyclerView = (RecyclerView) view.findViewById(R.id.recyclerView);
        mProgressBar = (ProgressBar) view.findViewById(R.id.progress);
        mNoDataMessage = (TextView) view.findViewById(R.id.noData);
        mAlreadyCompletedScrim = view.findViewById(R.id.alreadyCompleted);
        mSendButton = view.findViewById(R.id.sendForm);

        setHasOptionsMenu(true);

        // The cast requires the app bar's parent to be a CoordinatorLayout, otherwise it throws
        // ClassCastException.
        CoordinatorLayout.LayoutParams layoutParams = (CoordinatorLayout.LayoutParams) mFormHolder.getLayoutParams();
        layoutParams.setBehavior(new AppBarLayoutNoEmptyScrollBehavior(mRecyclerView));

        // Set up RV
        mAdapter = new FormAdapter((CommonActivityParent) getActivity());

        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        mRecyclerView.setLayoutManager(layoutManager);
        mRecyclerView.setAdapter(mAdapter);

        if (savedInstanceState != null) {
            // Restores the answers written by onSaveInstanceState, to be applied once the form has
            // loaded.
            savedInstanceMap = BundleUtils.getHashMapFromBundle(savedInstanceState);
        }

        // Get the ID of the feed to load without caring about the type
        String[] jumpItems = BundleUtils.getJumpItemsFromBundle(getArguments());

        // Exactly one jump item is required; null, zero or several items finish the activity,
        // though the view is still returned.
        if (jumpItems != null && jumpItems.length == 1) {
            feedId = jumpItems[0];
        } else {
            getActivity().finish();
        }

        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the adapter's current answers so onCreateView can restore them after recreation.
        BundleUtils.addHashMapToBundle(outState, mAdapter.getValues());
    }

    @Override
    public void onStart() {
        super.onStart();

        // Registers before the query so the result event it leads to can reach this fragment.
        EventBus.getDefault().register(this);

        CategoryQueryInteractor.queryForFeedById(feedId);
    }
    
    @Override
    public void onStop() {
        // Keeps the typed answers, because the query repeated in onStart reloads the form and
        // setViewContent would otherwise show it empty.
        if (mAdapter != null) {
            savedInstanceMap = mAdapter.getValues();
        }

        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.feed_completed_menu, menu);
        mFormCompletedText = menu.findItem(R.id.completed);

        // A completed value of 1 marks the form as already sent; setViewContent sets the same item
        // too, since the menu and the data can be ready in either order.
        if (mFeed != null && mFeed.getCompleted() == 1) {
            mFormCompletedText.setVisible(true);
        } else {
            mFormCompletedText.setVisible(false);
        }

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onBackPressed() {

        // If the content has changed, create dialog and return true so that onBackPressed is not processed further
        if (mAdapter.hasContentChanged()) {
             new YouWillLoseChangesWarningDialog().show(getActivity().getSupportFragmentManager(), "AreYouSureDialog");

            return true;
        }

        return false;
    }


    /*******************
     * Event Listeners
     ********************/
    public void onEventMainThread(CategoryQueryInteractor.QueryForFeedByIdEvent event) {
        // EventBus delivers every event of this type to each registered subscriber, so only events
        // for this feed are handled.
        if (event.getId().equals(feedId)) {
            if (event.getFeed() == null) {
                // fetch
                CategoryInteractor.fetchFeedById(feedId);
            } else {
                // Use the cached feed
                mFeed = event.getFeed();
                // Now query for the form based on the ID of that feed
                CategoryQueryInteractor.queryForFormById(mFeed.getId());
            }
        }
    }

    // Handles the feed fetched from the server
    public void onEventMainThread(CategoryInteractor.FetchFeedByIdSuccessEvent event) {
        // Check the event is for this feed
        if (event.getFeedId().equals(feedId)) {
            // If no feed is found, display toast and remove this activity
            if (event.getFeeds().size() == 0) {
                // An empty result means the server has no such feed: show a toast and close.
                onItemNotFound();
            } else {
                mFeed = event.getFeeds().get(0);
                // Now query for the form based on the ID of that feed
                CategoryQueryInteractor.queryForFormById(mFeed.getId());
            }
        }
    }

    // Close the activity on failure
    public void onEvent(CategoryInteractor.FetchFeedByIdErrorEvent event) {
        if (event.getFeedId().equals(feedId)) {
            getActivity().finish();
        }
    }

    public void onEventMainThread(CategoryQueryInteractor.QueryForFormByIdEvent event) {
        // Matched against feedId even though the query passed mFeed.getId().
        if (event.getId().equals(feedId)) {
            if (event.getForm() == null) {
                // fetch
                CategoryInteractor.fetchForm(mFeed);
            } else {
                // Display the form from here if it is cached
                mForm = event.getForm();
                // The adapter is given the widgets before setViewContent, so any saved answers are
                // applied to rows that already exist.
                mAdapter.setWidgets(mForm.getWidgets());
                setViewContent();
            }
        }
    }

    public void onEventMainThread(CategoryInteractor.FetchFormSuccessEvent event) {
        // Check the event is for this feed
        if (event.getFeedId().equals(feedId)) {
            // If no form is found, display toast and remove this activity
            if(event.getForm() == null){
                onItemNotFound();
            } else {
                mForm = event.getForm();
                mAdapter.setWidgets(mForm.getWidgets());
                setViewContent();
            }
        }
    }

    // Close the activity on failure
    public void onEvent(CategoryInteractor.FetchFormErrorEvent event) {
        if (event.getFeedId().equals(feedId)) {
            getActivity().finish();
        }
    }

    public void onEventMainThread(CategoryInteractor.SaveFormSuccessEvent event) {
        // Restores the form hidden by showProgress, and clears change tracking so back press no
        // longer warns.
        showForm();
        mAdapter.setContentUnchanged();

        ToastUtils.makeText(R.string.formSentSuccessfully, Toast.LENGTH_LONG);


        // Waits 2000 ms on a background thread, not the main thread, before offering the PIN
        // reminder after the success toast.
        new Thread() {
            @Override
            public void run() {
                try {
                    Thread.sleep(2000);
                } catch (InterruptedException e) {
                    // ignore
                }
                PinActivity.showPinReminderIfEligible(getActivity());
            }
        }.start();

        // Replaces feed and form with the saved copies; if the returned feed has completed set to
        // 1, setViewContent makes the form read-only.
        mForm = event.getForm();
        mFeed = event.getFeed();
        setViewContent();
    }

    public void onEventMainThread(CategoryInteractor.SaveFormErrorEvent event) {
        // Shows the form again with the adapter's answers intact, so the user can press send once
        // more.
        showForm();
    }

    private void onItemNotFound(){
        // Uses a literal message rather than a string resource.
        ToastUtils.makeText("Item not found", Toast.LENGTH_SHORT);
        getActivity().finish();
    }

    @MainThread
    public void showProgress() {
        // Shown while a save is running: the send button, the form and the no-data message are
        // hidden behind the progress bar.
        mSendButton.setVisibility(View.GONE);
        mProgressBar.setVisibility(View.VISIBLE);
        mFormHolder.setVisibility(View.GONE);
        mNoDataMessage.setVisibility(View.GONE);
    }

    @MainThread
    public void showForm() {
        mSendButton.setVisibility(View.VISIBLE);
        mProgressBar.setVisibility(View.GONE);
        mFormHolder.setVisibility(View.VISIBLE);
        mNoDataMessage.setVisibility(View.GONE);
    }

    @MainThread
    public void setViewContent() {
        // Does nothing until both loads have finished; it is also called again after a successful
        // save.
        if (mFeed != null && mForm != null) {
            if (savedInstanceMap != null) {
                mAdapter.setValues(savedInstanceMap);
                // Cleared so later redraws, such as the one after a save, do not overwrite newer
                // answers with the old ones.
                savedInstanceMap = null;
            }

            showForm();

            // Completed forms are read-only: send is hidden and disabled, the scrim covers the
            // form, and adapter input is disabled.
            if(mFeed.getCompleted() == 1){
                mSendButton.setVisibility(View.GONE);
                mSendButton.setEnabled(false);
                if (mFormCompletedText != null) {
                    mFormCompletedText.setVisible(true);
                }
                mAlreadyCompletedScrim.setVisibility(View.VISIBLE);
                mAdapter.setEnabled(false);

            } else {
                // Reverses every completed-state change, since the same views may have been set
                // read-only by an earlier call.
                mSendButton.setVisibility(View.VISIBLE);
                mSendButton.setEnabled(true);
                if (mFormCompletedText != null) {
                    mFormCompletedText.setVisible(false);
                }
                mAlreadyCompletedScrim.setVisibility(View.GONE);
                mAdapter.setEnabled(true);
            }

            mAuthor.setText(mFeed.getAuthorName());
            mPubDate.setText(DateUtils.formatDateTimeString(getContext(), mFeed.getCreatedTs()));
            // Loads the author image resized to 100 by 100 and centre-cropped, with the launcher
            // icon as a placeholder until it arrives.
            Picasso.with(getContext()).load(mFeed.getAuthorImg()).placeholder(R.drawable.ic_launcher).resize(100, 100).centerCrop().into(mIcon);

            // Cleared first so a null form name leaves the title blank rather than showing earlier
            // text.
            mTitle.setText("");

            // A null or empty regarding value leaves the view's current text unchanged.
            if(mFeed.getRegarding() != null && !mFeed.getRegarding().equals("")){
                mRegarding.setText(mFeed.getRegarding());
            }

            if (mForm.getName() != null) {
                // The form name is treated as HTML, so markup in it is rendered rather than shown
                // as text.
                mTitle.setText(Html.fromHtml(mForm.getName()));
            }

            // A new listener replaces the old one on each call, so it always uses the current
            // adapter answers.
            mSendButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mAdapter.isContentValid()) {
                        ActivityUtils.hideKeyboard(getActivity());

                        // Answers are read before showProgress hides the form and before the
                        // request starts.
                        HashMap<String, String> results = mAdapter.getValues();

                        showProgress();
                        CategoryInteractor.SaveFormSuccessEvent successEvent = new CategoryInteractor.SaveFormSuccessEvent();
                        CategoryInteractor.SaveFormErrorEvent errorEvent = new CategoryInteractor.SaveFormErrorEvent();
                        // Both result events carry this fragment's logging name as their trackable
                        // id before they are passed to saveForm.
                        successEvent.setTrackableId(getLoggingName());
                        errorEvent.setTrackableId(getLoggingName());

                        CategoryInteractor.saveForm(feedId, results, successEvent, errorEvent);
                    } else {
                        // Invalid input turns on error display and rebinds every row so the
                        // invalid fields show it, then a toast explains why nothing was sent.
                        mAdapter.setShowInvalid(true);
                        mAdapter.notifyDataSetChanged();

                        Toast.makeText(getContext(), getContext().getString(R.string.thisFormHasNotBeenCompleted), Toast.LENGTH_SHORT).show();
                    }

                }
            });
        }
    }

    /*******************
     * DIALOGS
     ********************/
    public static class YouWillLoseChangesWarningDialog extends DialogFragment {
        @NonNull
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Use the Builder class for convenient dialog construction
            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
            builder.setMessage(R.string.areYouSureYouWantToCloseTheFormYourChangesWillNotBeSaved)
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                            getActivity().finish();
                        }
                    })
                    .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                        }
                    });
            // Create the AlertDialog object and return it
            return builder.create();
        }
    }
}
