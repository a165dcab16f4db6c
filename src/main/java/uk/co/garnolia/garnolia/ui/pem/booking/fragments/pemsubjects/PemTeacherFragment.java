/*
 * Lists the subjects and teachers of one parents' evening session and opens a teacher's slot
 * screen when one is tapped. On start it registers on EventBus and loads the session locally. The
 * reply stores the session, starts the realtime service and fetches teachers from the server.
 * Realtime update and connect events fetch again. The session status decides what the list shows:
 * every teacher while bookings are open, only booked teachers once bookings have closed, or a
 * message instead of the list.
 */
package uk.co.garnolia.garnolia.ui.pem.booking.fragments.pemsubjects;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.MainThread;
import android.support.annotation.Nullable;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

import uk.co.garnolia.garnolia.R;
import uk.co.garnolia.garnolia.data.orm.models.PemSession;
import uk.co.garnolia.garnolia.data.orm.models.PemTeacher;
import uk.co.garnolia.garnolia.data.realtime.RealtimeUtils;
import uk.co.garnolia.garnolia.data.realtime.events.PemRealTimeConnectedEvent;
import uk.co.garnolia.garnolia.data.realtime.events.PemRealTimeDisconnectedEvent;
import uk.co.garnolia.garnolia.data.realtime.events.PemRealTimeUpdateEvent;
import uk.co.garnolia.garnolia.interactors.local.PemQueryInteractor;
import uk.co.garnolia.garnolia.interactors.server.PemInteractor;
import uk.co.garnolia.garnolia.ui.common.LoggingFragment;
import uk.co.garnolia.garnolia.ui.common.activity.SinglePaneActivity;
import uk.co.garnolia.garnolia.ui.pem.booking.adapters.PemSubjectSlotsAdapter;
import uk.co.garnolia.garnolia.ui.pem.booking.adapters.PemSubjectsAdapter;
import uk.co.garnolia.garnolia.utils.BundleUtils;
import uk.co.garnolia.garnolia.utils.Log;

@SuppressLint("ValidFragment")
public class PemTeacherFragment extends LoggingFragment {

    TextView headerTextView;
    TextView subheaderTextView;
    TextView messageTextView;
    ListView listView;
    ProgressBar progressBar;
    TextView noDataMessage;
    View headerHolderRelativeLayout;

    private PemSubjectsAdapter pemSubjectsAdapter;
    private String mHeader;
    private String mSubHeader;
    private String mContentId;
    private String mSessionId;

    /**
     * Null until the session query replies. The item click checks for null, but the fetch handlers
     * read it directly.
     */
    private PemSession mSession;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_pem_booking_list, container, false);

        headerHolderRelativeLayout = view.findViewById(R.id.headerHolder);
        headerTextView = (TextView) view.findViewById(R.id.header);
        subheaderTextView = (TextView) view.findViewById(R.id.subheader);
        messageTextView = (TextView) view.findViewById(R.id.message);
        listView = (ListView) view.findViewById(android.R.id.list);
        progressBar = (ProgressBar) view.findViewById(R.id.progress);
        noDataMessage = (TextView) view.findViewById(R.id.noData);
        // The layout is shared with the slots screen; its note button has no use here.
        view.findViewById(R.id.noteButton).setVisibility(View.GONE);

        BundleUtils.PemSessionLite session = BundleUtils.getPemSessionFromBundle(getArguments());
        mContentId = session.getContentId();
        mSessionId = session.getSessionId();
        mHeader = session.getDate();
        mSubHeader = session.getTime();

        pemSubjectsAdapter = new PemSubjectsAdapter(getContext(), new ArrayList<>());


        headerTextView.setText(mHeader);
        subheaderTextView.setText(mSubHeader);
        messageTextView.setText(getContext().getString(R.string.subjectsAmpTeachers));

        listView.setAdapter(pemSubjectsAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {

                // Taps open the slot screen only while bookings are open. After the closed-session
                // branch rewrites the status to COMPLETED, taps do nothing.
                if (mSession != null && mSession.getStatus().equals("ACCEPTING_BOOKINGS")) {
                    updateDetail(pemSubjectsAdapter.getItemTeacherId(position), pemSubjectsAdapter.getItemSubject(position), pemSubjectsAdapter.getItemTeacherName(position));
                }

            }
        });

        return view;
    }

    /**
     * Opens the slot screen with the session ids, the tapped teacher's id, subject and name, and
     * the session date from mHeader as that screen's header.
     */
    public void updateDetail(String id, String subject, String name) {

        Log.e(this.getLoggingName(), "Book Subject id: " + id);
        final Intent newIntent = new Intent(getActivity(), SinglePaneActivity.class);
        newIntent.setAction(PemSlotsFragment.class.getCanonicalName());
        newIntent.putExtras(BundleUtils.addPemSubjectToBundle(new Bundle(), mContentId, mSessionId, id, subject, name, mHeader));
        getActivity().startActivity(newIntent);
    }

    @MainThread
    public void showProgress() {

        progressBar.setVisibility(View.VISIBLE);
        listView.setVisibility(View.GONE);
        noDataMessage.setVisibility(View.GONE);
    }

    @MainThread
    public void showList() {

        progressBar.setVisibility(View.GONE);
        listView.setVisibility(View.VISIBLE);
        headerHolderRelativeLayout.setVisibility(View.VISIBLE);
        noDataMessage.setVisibility(View.GONE);
    }

    @MainThread
    public void showNoDataMessage() {
        showNoDataMessage("");
    }

    /**
     * The header is hidden but the list stays visible with an empty adapter, so the message is the
     * only content. An empty message keeps the view's existing text.
     */
    @MainThread
    public void showNoDataMessage(String message) {

        progressBar.setVisibility(View.GONE);
        if (pemSubjectsAdapter != null) {
            pemSubjectsAdapter.setContent(null, "");
        }
        headerHolderRelativeLayout.setVisibility(View.GONE);
        listView.setVisibility(View.VISIBLE);
        if (!message.equals("")) {
            noDataMessage.setText(Html.fromHtml(message));
        }
        noDataMessage.setVisibility(View.VISIBLE);
    }

    /**
     * Plain onEvent handlers run on the thread that posted the event. They therefore go through
     * fetchPemTeachers, which queues its view change.
     */
    public void onEvent(PemRealTimeUpdateEvent e) {
        fetchPemTeachers();
    }

    public void onEvent(PemRealTimeDisconnectedEvent e) {
        RealtimeUtils.reconnectRealTimeService(mContentId, mSessionId);
    }

    public void onEvent(PemRealTimeConnectedEvent e) {
        fetchPemTeachers();
    }

    @Override
    public void onStart() {
        super.onStart();
        EventBus.getDefault().register(this);

        // Registration comes first so the session reply is received.
        queryForSession();
    }

    @Override
    public void onStop() {
        super.onStop();

        EventBus.getDefault().unregister(this);
    }

    public void queryForSession() {
        PemQueryInteractor.queryForSessionById(this.getLoggingName(), mSessionId);
    }

    public void onEvent(PemQueryInteractor.QueryForSessionByIdEvent queryForSessionByIdEvent) {
        if (queryForSessionByIdEvent.getTrackableId().equals(this.getLoggingName())) {
            mSession = queryForSessionByIdEvent.getSession();
            // The realtime service is started only once the session is known. Its connected event
            // then triggers a second teacher fetch.
            RealtimeUtils.startRealTimeService(mContentId, mSessionId);
            fetchPemTeachers();

        }
    }



    public void fetchPemTeachers() {

        // The progress change is queued through mHandler rather than made directly, because this
        // method is reached from posting-thread handlers.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                showProgress();
            }
        });
        PemInteractor.fetchTeachers(mContentId, mSession);
    }

    /**
     * While bookings are open, all teachers are shown whatever their count. The cancelled and
     * closed-with-none cases show messages. Any remaining status with at least one teacher shows
     * only booked teachers.
     */
    public void onEventMainThread(PemInteractor.FetchTeachersSuccessEvent successEvent) {

        List<PemTeacher> pemTeachers = successEvent.getPemTeachers();

        if (mSession.getStatus().equals("ACCEPTING_BOOKINGS")) {
            showList();
            pemSubjectsAdapter.setContent(pemTeachers, mSession.getStatus());
        } else if (mSession.getStatus().equals("CANCELLED")) {
            showNoDataMessage(getContext().getString(R.string.thisParentsEveningHasBeenCancelled));
        } else if (mSession.getStatus().equals("BOOKINGS_CLOSED") && pemTeachers.size() == 0) {
            showNoDataMessage(getContext().getString(R.string.theBookingWindowForThisParentsEveningHasClosedYouHaveNotBookedAnyAppointmentsForThisSession));
        } else if (pemTeachers.size() > 0) {

            if (mSession.getStatus().equals("BOOKINGS_CLOSED")) {
                // The cached session is marked COMPLETED locally. Later fetches then skip the
                // closed-with-none check and take this filtered branch.
                mSession.setStatus("COMPLETED");
            }
            showList();
            List<PemTeacher> onlyBookedPemTeachers = new ArrayList<>();
            for (PemTeacher pemTeacher : pemTeachers) {
                // Example: a closed session returns 3 teachers, one with STATUS_BOOKED, so the
                // adapter receives just that one. If none are booked, the default empty message is
                // shown.
                if (pemTeacher.getStatus() == PemSubjectSlotsAdapter.STATUS_BOOKED) {
                    onlyBookedPemTeachers.add(pemTeacher);
                }
            }
            if (onlyBookedPemTeachers.size() > 0) {
                pemSubjectsAdapter.setContent(onlyBookedPemTeachers, mSession.getStatus());
            } else {
                showNoDataMessage();
            }
        } else {
            showNoDataMessage();
        }
    }

    public void onEventMainThread(PemInteractor.FetchTeachersErrorEvent fetchTeachersErrorEvent) {
        // On a failed fetch the progress bar is hidden and the list shown with whatever rows it
        // already held.
        showList();
    }
}
