/*
 * Lists one teacher's appointment slots for a parents' evening session and lets the user book,
 * cancel or annotate a slot. Requests go out through the query and server interactors, and their
 * replies come back as EventBus events; the fragment registers for these in onStart. The chain is:
 * the session is loaded, then the slots are read locally, then they are fetched from the server.
 * Each result passes through onSlotsReturned, so the list is shown twice, cached first and then
 * fresh. Realtime events re-run parts of this chain. The note flow runs from launchNotes to
 * QueryForNoteEvent, then to PemNoteDialog and SendNoteEvent, and ends in a toggle request flagged
 * fromNote.
 */
package uk.co.garnolia.garnolia.ui.pem.booking.fragments.pemsubjects;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentManager;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

import uk.co.garnolia.garnolia.R;
import uk.co.garnolia.garnolia.data.orm.models.PemSession;
import uk.co.garnolia.garnolia.data.orm.models.PemSlot;
import uk.co.garnolia.garnolia.data.realtime.RealtimeUtils;
import uk.co.garnolia.garnolia.data.realtime.events.PemRealTimeConnectedEvent;
import uk.co.garnolia.garnolia.data.realtime.events.PemRealTimeDisconnectedEvent;
import uk.co.garnolia.garnolia.data.realtime.events.PemRealTimeUpdateEvent;
import uk.co.garnolia.garnolia.interactors.local.PemQueryInteractor;
import uk.co.garnolia.garnolia.interactors.server.PemInteractor;
import uk.co.garnolia.garnolia.ui.common.LoggingFragment;
import uk.co.garnolia.garnolia.ui.pem.booking.PemBookingFragment;
import uk.co.garnolia.garnolia.ui.pem.booking.adapters.PemSubjectSlotsAdapter;
import uk.co.garnolia.garnolia.utils.BundleUtils;
import uk.co.garnolia.garnolia.utils.Log;
import uk.co.garnolia.garnolia.utils.ToastUtils;
import uk.co.garnolia.garnolia.view.MaterialDesignButton;

public class PemSlotsFragment extends LoggingFragment {

    /**
     * Holds the slot rows and the index of the slot with a booking request in flight; -1 means no
     * request is in flight.
     */
    private PemSubjectSlotsAdapter pemSubjectSlotsAdapter;
    ProgressBar progressBar;
    TextView noDataMessage;
    View headerHolderRelativeLayout;
    MaterialDesignButton noteButton;

    private String mContentId;
    private String mSessionId;
    private String mTeacherId;
    /**
     * Time of the slot last tapped, or of the booked slot found in onSlotsReturned. launchNotes
     * and note sending use it to address the appointment.
     */
    private String mSelectedTime;
    /**
     * Status of the booked slot, taken from onSlotsReturned and sent back unchanged when a note is
     * submitted.
     */
    private int mStatus;

    /**
     * Stays null until the session query replies. onSlotsReturned ignores results until then, and
     * fetchSlots passes this value to the server call.
     */
    private PemSession mPemSession;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_pem_booking_list, container, false);

        headerHolderRelativeLayout = view.findViewById(R.id.headerHolder);
        TextView headerTextView = (TextView) view.findViewById(R.id.header);
        TextView subheaderTextView = (TextView) view.findViewById(R.id.subheader);
        TextView messageTextView = (TextView) view.findViewById(R.id.message);
        noteButton = (MaterialDesignButton) view.findViewById(R.id.noteButton);
        ListView listView = (ListView) view.findViewById(android.R.id.list);
        progressBar = (ProgressBar) view.findViewById(R.id.progress);
        noDataMessage = (TextView) view.findViewById(R.id.noData);

        getSupportActionBar().setTitle(getString(R.string.timeSlots));

        // The teacher, subject and ids come from the fragment arguments built by the screen that
        // opened this one.
        BundleUtils.PemTeacherLite subject = BundleUtils.getPemTeacherFromBundle(getArguments());
        mContentId = subject.getContentId();
        mSessionId = subject.getSessionId();

        mTeacherId = subject.getTeacherId();

        // The adapter starts empty; rows arrive through onSlotsReturned.
        pemSubjectSlotsAdapter = new PemSubjectSlotsAdapter(getContext(), new ArrayList<>());

        headerTextView.setText(subject.getHeader());
        subheaderTextView.setText(subject.getSubject());
        messageTextView.setText(subject.getName());

        listView.setAdapter(pemSubjectSlotsAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                onListItemClick(pemSubjectSlotsAdapter.getItemTime(position), position);
            }
        });

        noteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                launchNotes();
            }
        });

        return view;
    }

    /**
     * The id parameter is used only in the log line; the position drives all decisions.
     */
    public void onListItemClick(String id, int position) {


        int currentStatus = pemSubjectSlotsAdapter.getItemStatus(position);
        // A tap acts only while the session is accepting bookings, and in one of two cases. In the
        // first, no request is in flight, the slot is available and the student has no booking
        // with this teacher. In the second, the adapter reports this position as the current
        // booking.
        if (mPemSession.getStatus().equals("ACCEPTING_BOOKINGS") && (pemSubjectSlotsAdapter.getCurrentlyBooking() < 0 && (currentStatus == PemSubjectSlotsAdapter.STATUS_AVAILABLE && !pemSubjectSlotsAdapter.isBooked()))
            || (mPemSession.getStatus().equals("ACCEPTING_BOOKINGS") && pemSubjectSlotsAdapter.isCurrentBooking(position))) {

            Log.e(this.getLoggingName(), "Item selected id: " + id);

            // Marks the row as in flight so further taps are refused until showUpdatedAppointment
            // or showUpdatedAppointmentError resets the index to -1.
            pemSubjectSlotsAdapter.setCurrentlyBooking(position);
            pemSubjectSlotsAdapter.notifyDataSetChanged();

            PemBookingFragment.setBookingStarted();

            // The requested state is the opposite of the row's state. Tapping an available slot
            // sends STATUS_BOOKED, and tapping any other slot sends STATUS_AVAILABLE, which
            // cancels it.
            if (currentStatus == PemSubjectSlotsAdapter.STATUS_AVAILABLE) {
                currentStatus = PemSubjectSlotsAdapter.STATUS_BOOKED;
            } else {
                currentStatus = PemSubjectSlotsAdapter.STATUS_AVAILABLE;
            }

            String time = pemSubjectSlotsAdapter.getItemTime(position);
            mSelectedTime = time;
            String note = pemSubjectSlotsAdapter.getItemNote(position);

            toggleAppointment(time, currentStatus, note, false);

        } else if (mPemSession.getStatus().equals("ACCEPTING_BOOKINGS") && (pemSubjectSlotsAdapter.getCurrentlyBooking() < 0 && currentStatus == PemSubjectSlotsAdapter.STATUS_AVAILABLE && pemSubjectSlotsAdapter.isBooked())) {

            ToastUtils.makeText(R.string.theStudentIsAlreadyBookedWithThisTeacher, Toast.LENGTH_SHORT);
        }
    }

    /**
     * Called after a successful toggle. It clears the in-flight row and, when a slot was just
     * booked and the session accepts parent notes, it opens the note flow straight away.
     */
    public void showUpdatedAppointment(final int state) {

        PemBookingFragment.setBookingFinished();

        pemSubjectSlotsAdapter.setCurrentlyBooking(-1);
        pemSubjectSlotsAdapter.notifyDataSetChanged();

        if (mPemSession.isParentNotesAccepted() && state == PemSubjectSlotsAdapter.STATUS_BOOKED) {
            Toast.makeText(getContext(), getContext().getString(R.string.yourAppointmentHasBeenBooked), Toast.LENGTH_SHORT).show();
            launchNotes();
        }

    }

    /**
     * Looks up any stored note for the selected slot. The reply arrives as QueryForNoteEvent,
     * which opens PemNoteDialog.
     */
    public void launchNotes() {
        PemQueryInteractor.queryForNote(mTeacherId, mContentId, mSessionId, mSelectedTime);
    }

    public void showUpdatedAppointmentError(String errorMessage) {

        PemBookingFragment.setBookingFinished();

        Toast.makeText(getContext(), errorMessage, Toast.LENGTH_LONG).show();

        pemSubjectSlotsAdapter.setCurrentlyBooking(-1);
        pemSubjectSlotsAdapter.notifyDataSetChanged();
    }

    public void showProgress() {

        Log.e(this.getLoggingName(), "showProgress");
        progressBar.setVisibility(View.VISIBLE);
        noDataMessage.setVisibility(View.GONE);
    }

    public void hideProgress() {

        Log.e(this.getLoggingName(), "hideProgress");
        progressBar.setVisibility(View.GONE);
        noDataMessage.setVisibility(View.GONE);
    }


    public void showNoDataMessage() {
        showNoDataMessage("");
    }

    /**
     * An empty message leaves the view's current text in place. The adapter is emptied so old rows
     * do not stay visible under the message.
     */
    public void showNoDataMessage(String message) {
        Log.e(this.getLoggingName(), "showNoDataMessage");
        progressBar.setVisibility(View.GONE);
        if (pemSubjectSlotsAdapter != null) {
            pemSubjectSlotsAdapter.setContent(null, "");
        }
        if (!message.equals("")) {
            noDataMessage.setText(Html.fromHtml(message));
        }
        noDataMessage.setVisibility(View.VISIBLE);
    }

    /**
     * A realtime update re-reads the local slots, which in turn triggers a server fetch through
     * the QueryForSlotsEvent handler.
     */
    public void onEventMainThread(PemRealTimeUpdateEvent e) {
        queryForPemSlots();
    }

    public void onEvent(PemRealTimeDisconnectedEvent e) {
        // This handler runs on the posting thread and only asks the realtime service to reconnect;
        // no views are touched.
        RealtimeUtils.reconnectRealTimeService(mContentId, mSessionId);
    }

    /**
     * On reconnect the slots are fetched from the server without re-reading the local copy first.
     */
    public void onEventMainThread(PemRealTimeConnectedEvent e) {
        fetchSlots();
    }

    @Override
    public void onStart() {
        super.onStart();

        // Registration comes before the session query so that the reply event reaches this
        // fragment.
        EventBus.getDefault().register(this);

        queryForPemSession(mSessionId);
    }

    @Override
    public void onStop() {

        super.onStop();

        // Events are not received while stopped. onStart queries again, so the list is rebuilt on
        // return.
        EventBus.getDefault().unregister(this);
    }

    public void queryForPemSession(String sessionId) {
        PemQueryInteractor.queryForSessionById(this.getLoggingName(), sessionId);
    }

    public void onEventMainThread(PemQueryInteractor.QueryForSessionByIdEvent queryForSessionByIdEvent) {
        // Replies carry the trackable id given with the request, so responses made for other
        // screens are ignored.
        if (queryForSessionByIdEvent.getTrackableId().equals(this.getLoggingName())) {
            mPemSession = queryForSessionByIdEvent.getSession();
            pemSubjectSlotsAdapter.setPemSession(mPemSession);
            queryForPemSlots();
        }
    }

    public void queryForPemSlots() {
        PemQueryInteractor.queryForSlots(this.getLoggingName(), mContentId, mSessionId, mTeacherId);
    }

    public void onEventMainThread(PemQueryInteractor.QueryForSlotsEvent successEvent) {
        if (successEvent.getTrackableId().equals(this.getLoggingName())) {
            onSlotsReturned(successEvent.getSlots());
            // The cached slots are shown first, then fresh ones are requested. This must follow
            // the session query because fetchSlots passes mPemSession.
            fetchSlots();
        }
    }

    public void fetchSlots() {
        showProgress();
        PemInteractor.fetchTeacherSlots(this.getLoggingName(), mContentId, mPemSession, mTeacherId);
    }

    public void onEventMainThread(PemInteractor.FetchTeacherSlotsErrorEvent errorEvent) {
        if (errorEvent.getTrackableId().equals(this.getLoggingName())) {
            hideProgress();
            // A fetch failure also clears any in-flight row through showUpdatedAppointmentError.
            showUpdatedAppointmentError(errorEvent.getError());
        }
    }

    public void onEventMainThread(PemInteractor.FetchTeacherSlotsSuccessEvent successEvent) {
        if (successEvent.getTrackableId().equals(this.getLoggingName())) {
            onSlotsReturned(successEvent.getPemSlots());
        }
    }

    /**
     * The outcome depends on session status and slot count. A cancelled session shows the
     * cancelled message whatever the count. A session with bookings closed and 0 slots shows the
     * closed message. Any status with, for example, 3 slots shows the list. Any other case with 0
     * slots shows the default empty message.
     */
    public void onSlotsReturned(List<PemSlot> pemSlots) {

        if (mPemSession != null) {

            if (mPemSession.getStatus().equals("CANCELLED")) {
                showNoDataMessage(getContext().getString(R.string.thisParentsEveningHasBeenCancelled));
            } else if (mPemSession.getStatus().equals("BOOKINGS_CLOSED") && pemSlots.size() == 0) {
                showNoDataMessage(getContext().getString(R.string.theBookingWindowForThisParentsEveningHasClosedYouHaveNotBookedAnyAppointmentsForThisSession));
            } else if (pemSlots.size() > 0) {
                hideProgress();
                pemSubjectSlotsAdapter.setContent(pemSlots, mTeacherId);

                // The note button appears only when the student holds a booking here and the
                // session accepts parent notes. The booked slot's time and status are kept for
                // note sending.
                if (pemSubjectSlotsAdapter.isBooked()) {
                    PemSlot bookedPemSlot = pemSubjectSlotsAdapter.getBookedPemSlot();
                    mSelectedTime = bookedPemSlot.getTime();
                    mStatus = bookedPemSlot.getStatus();
                    if (mPemSession.isParentNotesAccepted()) {
                        noteButton.setVisibility(View.VISIBLE);
                    } else {
                        noteButton.setVisibility(View.GONE);
                    }
                } else {
                    noteButton.setVisibility(View.GONE);
                }

            } else {
                showNoDataMessage();
            }
        }
    }


    public void toggleAppointment(String time, int status, String note, boolean fromNote) {
        // fromNote is carried through to the success event, so its handler can tell a note
        // submission from a booking change.
        PemInteractor.toggleAppointmentStatus(mContentId, mSessionId, mTeacherId, time, status, note, fromNote);
    }

    public void onEventMainThread(PemInteractor.ToggleAppointmentStatusSuccessEvent toggleAppointmentStatusSuccessEvent) {
        // A note send leaves the booking as it is, so only a confirmation is shown. A booking
        // change resets the row state and re-reads local slots, which then triggers a server
        // fetch.
        if (toggleAppointmentStatusSuccessEvent.isFromNote()) {
            ToastUtils.makeText(R.string.noteSentSuccessfully, Toast.LENGTH_SHORT);

            if (mPemSession.isParentNotesAccepted()) {
                noteButton.setVisibility(View.VISIBLE);
            }
        } else {
            showUpdatedAppointment(toggleAppointmentStatusSuccessEvent.getToggleState());
            PemQueryInteractor.queryForSlots(this.getLoggingName(), mContentId, mSessionId, mTeacherId);
        }
    }

    public void onEventMainThread(PemInteractor.ToggleAppointmentStatusErrorEvent toggleAppointmentStatusErrorEvent) {
        hideProgress();
        // fetchSlots shows the progress bar again right after hideProgress, so a refresh is
        // visible while the error toast is displayed.
        fetchSlots();
        showUpdatedAppointmentError(toggleAppointmentStatusErrorEvent.getError());
    }

    public void onEventMainThread(PemNoteDialog.SendNoteEvent noteEvent) {
        // The note goes out as a toggle request that resends the booked slot's time and current
        // status, with fromNote set.
        toggleAppointment(mSelectedTime, mStatus, noteEvent.getNote(), true);
    }

    /**
     * No trackable id is checked here, so the dialog opens for any QueryForNoteEvent delivered
     * while this fragment is registered.
     */
    public void onEventMainThread(PemQueryInteractor.QueryForNoteEvent queryForNoteEvent) {
        FragmentManager fm = getActivity().getSupportFragmentManager();
        PemNoteDialog pemNoteDialog = new PemNoteDialog();
        pemNoteDialog.setNote(queryForNoteEvent.getNote());
        pemNoteDialog.show(fm, "fragment_slot_note_dialog");
        // The dialog's cancelable flag is set after show; only its buttons are meant to close it.
        pemNoteDialog.setCancelable(false);
    }
}
