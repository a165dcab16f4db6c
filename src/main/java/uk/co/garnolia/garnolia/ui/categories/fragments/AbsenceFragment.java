/*
 * Shows one linked child's absences and, when the school accepts reports, a form for reporting a
 * new one. The child's id is the first jump item in the arguments. Each onStart registers for
 * events, then asks the cache for linked children (to pick the visible panel) and the server for
 * the child's absences. The report button sends the trimmed field values with this fragment's
 * logging name as the trackable id. A matching success event then fetches the list again.
 */
package uk.co.garnolia.garnolia.ui.categories.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.greenrobot.event.EventBus;

import uk.co.garnolia.garnolia.R;
import uk.co.garnolia.garnolia.data.orm.models.Absence;
import uk.co.garnolia.garnolia.data.orm.models.LinkedChild;
import uk.co.garnolia.garnolia.interactors.local.CategoryQueryInteractor;
import uk.co.garnolia.garnolia.interactors.server.CategoryInteractor;
import uk.co.garnolia.garnolia.ui.common.LoggingFragment;
import uk.co.garnolia.garnolia.utils.BundleUtils;

/**
 * A linked child's absence requests, and reporting a new absence where the child's school takes reports.
 */
public class AbsenceFragment extends LoggingFragment {
    private String mChildId;
    private LinearLayout mAbsenceList;
    private View mReportAbsence;
    private View mReportingOff;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_absence, container, false);
        // Only the first jump item is read. getCategoryActivityIntent puts the item's id there as
        // the only entry.
        mChildId = BundleUtils.getJumpItemsFromBundle(getArguments())[0];
        mAbsenceList = (LinearLayout) view.findViewById(R.id.absenceList);
        mReportAbsence = view.findViewById(R.id.reportAbsence);
        mReportingOff = view.findViewById(R.id.absenceReportingOff);
        view.findViewById(R.id.report).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String length = text(view, R.id.length);
                // An empty length is sent as 0. Other non-numeric text makes parseInt throw
                // NumberFormatException.
                CategoryInteractor.createAbsence(mChildId, text(view, R.id.startDate), text(view, R.id.reason),
                        length.isEmpty() ? 0 : Integer.parseInt(length), text(view, R.id.timeOfDay),
                        text(view, R.id.additionalInfo), getLoggingName());
            }
        });
        return view;
    }

    private static String text(View view, int id) {
        // Trimming makes a whitespace-only field count as empty, which matters for the length
        // check.
        return ((EditText) view.findViewById(id)).getText().toString().trim();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registering happens before the two requests are made, so their results have a
        // subscriber. After onStop unregisters, late results are not delivered here.
        EventBus.getDefault().register(this);
        CategoryQueryInteractor.queryForLinkedChildren();
        CategoryInteractor.fetchAbsences(mChildId);
    }

    @Override
    public void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    public void onEventMainThread(CategoryQueryInteractor.QueryForLinkedChildrenEvent event) {
        for (LinkedChild child : event.getLinkedChildren()) {
            if (child.getId().equals(mChildId)) {
                // absencesEnabled is compared as the string "1". Null or any other value hides the
                // report form and shows the reporting-off view.
                boolean reportingOn = "1".equals(child.getAbsencesEnabled());
                mReportAbsence.setVisibility(reportingOn ? View.VISIBLE : View.GONE);
                mReportingOff.setVisibility(reportingOn ? View.GONE : View.VISIBLE);
            }
        }
    }

    public void onEventMainThread(CategoryInteractor.FetchAbsencesSuccessEvent event) {
        // Results for other children are ignored. The list is cleared first, so a refetch replaces
        // rows instead of adding to them. Each row reads "start (length) reason - status".
        if (mChildId.equals(event.getChildId())) {
            mAbsenceList.removeAllViews();
            for (Absence absence : event.getAbsences()) {
                TextView row = new TextView(getContext());
                row.setText(absence.getStartDate() + " (" + absence.getLength() + ") " + absence.getReason() + " - " + absence.getStatus());
                mAbsenceList.addView(row);
            }
        }
    }

    public void onEventMainThread(CategoryInteractor.CreateAbsencesSuccessEvent event) {
        // Only creations sent under this logging name trigger a refresh. Since that is the class's
        // simple name, every AbsenceFragment instance matches.
        if (getLoggingName().equals(event.getTrackableId())) {
            CategoryInteractor.fetchAbsences(mChildId);
        }
    }
}
