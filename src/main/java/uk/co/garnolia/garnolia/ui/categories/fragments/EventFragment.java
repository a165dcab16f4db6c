/*
 * Shows one calendar event and lets the user say whether they will attend it. onCreateView binds
 * the views and takes the event id from the arguments. onStart registers on the default EventBus
 * and asks EventQueryInteractor for that id; the result comes back in onEventMainThread and is
 * posted to setViewContent. Tapping the attending line opens EventDialogFragment, which sends 1
 * for going or 0 for not going through EventInteractor. The success event then triggers a fresh
 * query, so the screen repaints with the stored response.
 */
package uk.co.garnolia.garnolia.ui.categories.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.MainThread;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import de.greenrobot.event.EventBus;

import java.util.Date;

import uk.co.garnolia.garnolia.R;
import uk.co.garnolia.garnolia.data.orm.models.Event;
import uk.co.garnolia.garnolia.interactors.local.EventQueryInteractor;
import uk.co.garnolia.garnolia.interactors.server.EventInteractor;
import uk.co.garnolia.garnolia.ui.common.LoggingFragment;
import uk.co.garnolia.garnolia.utils.ActivityUtils;
import uk.co.garnolia.garnolia.utils.BundleUtils;
import uk.co.garnolia.garnolia.utils.DateUtils;
import uk.co.garnolia.garnolia.utils.ToastUtils;

public class EventFragment extends LoggingFragment {
    private final String mAttendingEvent = "Attending Event";
    private final String mAttendingEventAction = "Button Pressed";
    private final String mAttendingEventActionGoing = "Going";
    private final String mAttendingEventActionNotGoing = "Not Going";
    /**
     * Event id from the first jump item; it stays null if the arguments hold no jump items, and is
     * then passed to queryForEvent as it is.
     */
    private String mContentId;
    /**
     * Mirrors the attendOptions flag from the last setViewContent call; attendingClicked opens the
     * dialog only while this is true.
     */
    private boolean isAttendOptions;

    TextView mMonthYear;
    TextView mWeekDay;
    TextView mMonthDay;
    TextView mAuthor;
    TextView mPubDate;
    TextView mTitle;
    TextView mStartDate;
    TextView mEndDate;
    TextView mMessageTitle;
    TextView mMessage;
    TextView mLocationTitle;
    TextView mLocation;
    TextView mAttending;
    ProgressBar mProgressBar;

    public EventFragment() {}

    public String getScreenName() {
        return "Event";
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_event, container, false);
        mMonthYear = (TextView) rootView.findViewById(R.id.monthYear);
        mWeekDay = (TextView) rootView.findViewById(R.id.weekDay);
        mMonthDay = (TextView) rootView.findViewById(R.id.monthDay);
        mAuthor = (TextView) rootView.findViewById(R.id.author);
        mPubDate = (TextView) rootView.findViewById(R.id.pubDate);
        mTitle = (TextView) rootView.findViewById(R.id.title);
        mStartDate = (TextView) rootView.findViewById(R.id.startDate);
        mEndDate = (TextView) rootView.findViewById(R.id.endDate);
        mMessageTitle = (TextView) rootView.findViewById(R.id.messageTitle);
        mMessage = (TextView) rootView.findViewById(R.id.message);
        mLocationTitle = (TextView) rootView.findViewById(R.id.locationTitle);
        mLocation = (TextView) rootView.findViewById(R.id.location);
        mAttending = (TextView) rootView.findViewById(R.id.attending);
        mProgressBar = (ProgressBar) rootView.findViewById(R.id.progressBar);
        // Only the first jump item is used; any further items are ignored.
        String[] jumpItems = BundleUtils.getJumpItemsFromBundle(getArguments());
        if (jumpItems != null && jumpItems.length >= 1) {
            mContentId = jumpItems[0];
        }
        return rootView;
    }

    /**
     * Fills the views from event fields that have already been extracted. A null field leaves its
     * view's earlier text in place, except the title, which is cleared first. The start and end
     * strings must end in a six-character timezone suffix (an offset like +01:00 is six
     * characters), which is cut off before parsing. The response is -1 for no answer, 0 for not
     * going and 1 for going.
     */
    public void setViewContent(String author, String pubDate, String title, String regarding, String startDate,
                               String endDate, String message, String location, boolean attendOptions, int response) {

        // Set separate month, day and day name of week
        if (startDate != null) {
            mMonthYear.setText(DateUtils.getMonthYearString(getContext(), startDate));
        }
        if (startDate != null) {
            mWeekDay.setText(DateUtils.getWeekDayNameString(getContext(), startDate));
        }
        if (startDate != null) {
            mMonthDay.setText(DateUtils.getMonthDaySuffixString(getContext(), startDate));
        }

        // Set author
        if (author != null) {
            mAuthor.setText(author);
        }

        // Date sent
        if (pubDate != null) {
            mPubDate.setText("Sent: " + DateUtils.formatDateTimeString(getContext(), pubDate));
        }

        // Set subject + regarding details
        mTitle.setText("");
        // An empty regarding adds nothing; otherwise it is prefixed, so regarding "Maths" with
        // title "Trip" gives "Regarding Maths. Trip".
        if (regarding != null && !regarding.equals("")) {
            mTitle.setText("Regarding " + regarding + ". ");
        }
        if (title != null) {
            mTitle.append(title);
        }

        // Set start/end date/time
        if (startDate != null) {
            // The string must be at least six characters long or substring throws; the trimmed
            // value is reused below for the expiry check.
            startDate = startDate.substring(0, startDate.length() - 6); // strip off timezone characters
            mStartDate.setText(Html.fromHtml("<strong>Starts: </strong>" + ActivityUtils.getFormattedDateTime(ActivityUtils.getDateLong(startDate))));
        }
        if (endDate != null) {
            endDate = endDate.substring(0, endDate.length() - 6); // strip off timezone characters
            mEndDate.setText(Html.fromHtml("<strong>Ends: </strong>" + ActivityUtils.getFormattedDateTime(ActivityUtils.getDateLong(endDate))));
        }

        // Handle don't attend option/notification
        String expiryDate = startDate;
        // Expiry is measured from the trimmed end date when one is given, and from the trimmed
        // start date otherwise.
        if (endDate != null && !endDate.equals("")) {
            expiryDate = endDate;
        }
        boolean expired;
        // The event counts as expired once its expiry instant, in epoch milliseconds, is earlier
        // than the current time.
        if (ActivityUtils.getDateLong(expiryDate) < new Date().getTime()) {
            expired = true;
        } else {
            expired = false;
        }

        if (attendOptions) {
            isAttendOptions = true;
            // After expiry the answer is shown without a change prompt and no click listener is
            // attached here; a response of -1 leaves the text as it was.
            if (expired) {
                if (response == 0) {
                    mAttending.setText(getContext().getString(R.string.youAreNotAttendingThisEvent));
                } else if (response == 1) {
                    mAttending.setText(getContext().getString(R.string.youAreAttendingThisEvent));
                }
                mAttending.setTextColor(getContext().getResources().getColor(R.color.black));
            } else {
                if (response == -1) {
                    mAttending.setText(getContext().getString(R.string.areYouAttendingThisEvent));
                } else if (response == 0) {
                    mAttending.setText(getContext().getString(R.string.youAreNotAttendingThisEvent) + " " + getContext().getString(R.string.changeIt));
                } else if (response == 1) {
                    mAttending.setText(getContext().getString(R.string.youAreAttendingThisEvent) + " " + getContext().getString(R.string.changeIt));
                }
                mAttending.setTextColor(getContext().getResources().getColor(R.color.black));
                // Taps go through attendingClicked, which checks isAttendOptions again before
                // opening the dialog.
                mAttending.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        attendingClicked();
                    }
                });
            }
            mAttending.setVisibility(View.VISIBLE);
        } else {
            isAttendOptions = false;
            mAttending.setVisibility(View.GONE);
        }

        // Location handling
        if (location != null && !location.equals("")) {
            mLocation.setText(Html.fromHtml(location));
            mLocation.setVisibility(View.VISIBLE);
            mLocationTitle.setVisibility(View.VISIBLE);
        } else {
            mLocation.setVisibility(View.GONE);
            mLocationTitle.setVisibility(View.GONE);
        }

        // Message handling
        if (message != null && !message.equals("")) {
            mMessage.setText(Html.fromHtml(message));
            mMessage.setVisibility(View.VISIBLE);
            mMessageTitle.setVisibility(View.VISIBLE);
        } else {
            mMessage.setVisibility(View.GONE);
            mMessageTitle.setVisibility(View.GONE);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registering before the query makes sure this fragment is subscribed when the reply is
        // posted on the bus.
        EventBus.getDefault().register(this);

        EventQueryInteractor.queryForEvent(mContentId);
    }

    @Override
    public void onStop() {
        // Unregistering here stops bus callbacks from touching the views while the fragment is
        // stopped.
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    @SuppressWarnings("unused")
    public void onEventMainThread(EventQueryInteractor.QueryForEventByIdEvent event) {
        // A null event means nothing was stored under mContentId, so the screen reports it and
        // closes the host activity.
        if (event.getEvent() == null) {
            showProgress(false);
            ToastUtils.makeText("Item not found", Toast.LENGTH_SHORT);
            getActivity().finish();
        } else {
            final Event eventItem = event.getEvent();
            // The view update is deferred through mHandler as a Runnable and does not run inside
            // this callback.
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    setViewContent(eventItem.getAuthorName(), eventItem.getCreatorDateTime(),
                            eventItem.getName(), eventItem.getRegarding(), eventItem.getStartDateTime(),
                            eventItem.getEndDateTime(), eventItem.getNotes(), eventItem.getLocation(),
                            eventItem.isAttendOptions(), eventItem.getResponse());
                }
            });
        }
    }

    /**
     * Delivered on the posting thread, unlike the onEventMainThread handlers. It re-queries so
     * setViewContent redraws with the new response; the toast shows the attending text for
     * response 1 and the not attending text for any other value.
     */
    public void onEvent(EventInteractor.SendEventResponseSuccessEvent event) {
        EventQueryInteractor.queryForEvent(mContentId);

        // Print message
        ToastUtils.makeText(event.getEvent().getResponse() == 1 ?
                getContext().getString(R.string.youAreAttendingThisEvent) : getContext().getString(R.string.youAreNotAttendingThisEvent),
                Toast.LENGTH_LONG);

    }

    public void attendingClicked() {
        // Does nothing unless the last setViewContent enabled attend options; the dialog receives
        // mContentId through its argument bundle.
        if (isAttendOptions) {
            EventDialogFragment eventDialogFragment = new EventDialogFragment();
            eventDialogFragment.setArguments(BundleUtils.addStringToBundle(new Bundle(), mContentId));
            eventDialogFragment.show(getActivity().getSupportFragmentManager(), "fragment_event_dialog");
        }
    }

    @MainThread
    public void showProgress(final boolean show) {
        mProgressBar.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    /**
     * Static nested, so the fragment manager can recreate it with no outer instance; its only
     * input is the content id in its arguments.
     */
    public static class EventDialogFragment extends DialogFragment {

        @NonNull
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {

            // Reads the id that attendingClicked put into the bundle.
            final String contentId = BundleUtils.getStringFromBundle(getArguments());

            // Use the Builder class for convenient dialog construction
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setMessage(R.string.areYouAttendingThisEvent)
                    .setPositiveButton(R.string.going, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // Sends 1 for going and 0 for not going, the same codes setViewContent
                            // reads back; the result reaches EventFragment as
                            // SendEventResponseSuccessEvent.
                            EventInteractor.sendEventResponse(contentId, 1);
                        }
                    })
                    .setNegativeButton(R.string.notGoing, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            EventInteractor.sendEventResponse(contentId, 0);
                        }
                    });

            // Create the AlertDialog object and return it
            return builder.create();
        }
    }

}
