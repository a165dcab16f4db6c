/*
 * Displays the venue details for one session's organisation, and offers a dialer, a map search and
 * two dialogs whose results are sent through PemInteractor. onCreateView copies the session ids
 * from the fragment arguments. onStart registers on the EventBus and requests the session by id,
 * tagged with the logging name. The session reply stores the session and the user's email and
 * starts a local organisation query; that reply shows any cached data, then asks the server, whose
 * success event fills the views again. Both dialogs use the child fragment manager, so a recreated
 * dialog can find this fragment as its listener.
 */
package uk.co.garnolia.garnolia.ui.pem.booking.fragments.info;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.greenrobot.event.EventBus;

import java.util.Locale;

import uk.co.garnolia.garnolia.R;
import uk.co.garnolia.garnolia.data.orm.models.Organisation;
import uk.co.garnolia.garnolia.data.orm.models.PemSession;
import uk.co.garnolia.garnolia.interactors.local.PemQueryInteractor;
import uk.co.garnolia.garnolia.interactors.server.PemInteractor;
import uk.co.garnolia.garnolia.service.ContextService;
import uk.co.garnolia.garnolia.ui.common.LoggingFragment;
import uk.co.garnolia.garnolia.utils.BundleUtils;
import uk.co.garnolia.garnolia.utils.Log;
import uk.co.garnolia.garnolia.utils.network.NetworkUtils;

@SuppressLint("ValidFragment")
public class InfoEveningFragment extends LoggingFragment implements
        InfoRequestAlternateDialog.InfoRequestAlternateDialogListener,
        InfoEmailAppointmentsDialog.InfoEmailAppointmentsDialogListener
{

    /**************************************************************************************************
     * Model
     **************************************************************************************************/

    private String mContentId;
    /**
     * Copied from the arguments bundle in onCreateView; the session id drives the session query,
     * the organisation id drives the local and server lookups, and the content id is the key sent
     * with both dialog submissions.
     */
    private String mSessionId;
    private String mOrganisationId;
    /**
     * Assigned when the session event arrives; setViewContent and launchInfoRequestAlternate
     * dereference it, so they rely on that event having come first.
     */
    private PemSession mPemSession;
    /**
     * Logged-in user's email, captured alongside the session and handed to the email dialog as its
     * prefill.
     */
    private String mEmail;

    /**************************************************************************************************
     * View
     **************************************************************************************************/

    TextView schoolNameTextView;
    TextView locationTextView;
    TextView address1TextView;
    TextView address2TextView;
    TextView address3TextView;
    TextView address4TextView;
    TextView postcodeTextView;
    TextView phoneTextView;
    /**
     * Clickable rows whose listeners are attached only in setViewContent, so they do nothing until
     * organisation data has been shown once.
     */
    LinearLayout requestAlternateButton;
    LinearLayout emailMyAppointmailButton;

    /**************************************************************************************************
     * On Create
     **************************************************************************************************/

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_pem_info_evening, container, false);

        schoolNameTextView = (TextView) view.findViewById(R.id.schoolNameTextView);
        locationTextView = (TextView) view.findViewById(R.id.locationTextView);
        address1TextView = (TextView) view.findViewById(R.id.address1TextView);
        address2TextView = (TextView) view.findViewById(R.id.address2TextView);
        address3TextView = (TextView) view.findViewById(R.id.address3TextView);
        address4TextView = (TextView) view.findViewById(R.id.address4TextView);
        postcodeTextView = (TextView) view.findViewById(R.id.postcodeTextView);
        phoneTextView = (TextView) view.findViewById(R.id.phoneTextView);
        requestAlternateButton = (LinearLayout) view.findViewById(R.id.requestAlternateButton);
        emailMyAppointmailButton = (LinearLayout) view.findViewById(R.id.emailMyAppointmailButton);

        // Ids are copied out here, before onStart issues the query that needs mSessionId.
        BundleUtils.PemSessionLite session = BundleUtils.getPemSessionFromBundle(getArguments());
        mContentId = session.getContentId();
        mSessionId = session.getSessionId();
        mOrganisationId = session.getOrganisationId();

        return view;
    }

    @Override
    public void onStart()
    {
        super.onStart();
        // Registering before the query is sent means the reply cannot be posted while this
        // fragment is unsubscribed.
        EventBus.getDefault().register(this);
        // The logging name tags the request so that the reply handler can pick out its own answer.
        PemQueryInteractor.queryForSessionById(getLoggingName(), mSessionId);
    }

    @Override
    public void onStop()
    {
        // Pairs with the registration in onStart; events posted while the fragment is stopped are
        // not delivered to it.
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    /**************************************************************************************************
     * EventBus Query Events
     **************************************************************************************************/

    public void onEvent(PemQueryInteractor.QueryForSessionByIdEvent event)
    {
        // Under the EventBus naming convention, a plain onEvent runs on the posting thread, so
        // this handler only stores state and starts the next query and never touches views.
        try
        {
            // Replies to the same event type requested under other trackable ids are ignored.
            if (event.getTrackableId().equals(getLoggingName()))
            {
                //get the requested session
                mPemSession = event.getSession();

                // get the organisation details
                PemQueryInteractor.queryForOrganisation(mOrganisationId);

                // If no user is logged in, the exception skips only this assignment, and mEmail
                // keeps its previous value; the session and the organisation query are already set
                // by then.
                mEmail = ContextService.getLoggedInUser().getEmail();
            }
        }
        catch (NetworkUtils.NotLoggedInException e)
        {
            Log.e(e);
        }
    }

    /**
     * Runs on the main thread, so it may update views. Cached data, if present, is shown at once,
     * and the server fetch runs either way, so the fresher copy overwrites it when the success
     * event arrives.
     */
    public void onEventMainThread(PemQueryInteractor.QueryForOrganisationEvent event)
    {
        if (event.getOrganisation() != null)
        {
            setViewContent(event.getOrganisation());
        }

        // call out to the api and fetch new organisation details
        PemInteractor.fetchOrganisationInfo(mOrganisationId);
    }

    /**
     * No id filter is applied: any successful organisation fetch posted while this fragment is
     * registered refreshes these views.
     */
    public void onEventMainThread(PemInteractor.FetchOrganisationInfoSuccessEvent event)
    {
        setViewContent(event.getOrganisation());
    }

    /**
     * Can run twice per start (once from the cache, once from the server); a second call sets the
     * same texts and listeners again, replacing the earlier ones.
     */
    public void setViewContent(final Organisation organisation)
    {
        if (schoolNameTextView != null) schoolNameTextView.setText(organisation.getName());
        // The location comes from the session, not from the organisation.
        if (locationTextView != null) locationTextView.setText(mPemSession.getLocation());
        if (address1TextView != null) address1TextView.setText(organisation.getAddress1());
        if (address2TextView != null) address2TextView.setText(organisation.getAddress2());
        if (address3TextView != null) address3TextView.setText(organisation.getAddress3());
        if (address4TextView != null) address4TextView.setText(organisation.getAddress4());
        if (postcodeTextView != null) postcodeTextView.setText(organisation.getPostCode());
        if (phoneTextView != null) phoneTextView.setText(organisation.getPhone_number());

        schoolNameTextView.setOnClickListener(locationClickListener);
        locationTextView.setOnClickListener(locationClickListener);
        address1TextView.setOnClickListener(locationClickListener);
        address2TextView.setOnClickListener(locationClickListener);
        address3TextView.setOnClickListener(locationClickListener);
        address4TextView.setOnClickListener(locationClickListener);
        postcodeTextView.setOnClickListener(locationClickListener);

        phoneTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try
                {
                    // ACTION_DIAL with a tel: URI opens the dialer with the displayed number for
                    // the user to confirm, without placing the call; a failure such as having no
                    // dialer app is logged instead of crashing.
                    final String uri = "tel:" + phoneTextView.getText().toString();
                    Intent callIntent = new Intent(Intent.ACTION_DIAL, Uri.parse(uri));
                    startActivity(callIntent);
                }
                catch (Exception e)
                {
                    Log.e(e);
                }
            }
        });

        requestAlternateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                launchInfoRequestAlternate();
            }
        });

        emailMyAppointmailButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                launchInfoEmailAppointments();
            }
        });
    }

    View.OnClickListener locationClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Joins the four address lines and the postcode with single spaces, so lines A, B,
            // empty, empty and postcode P give "A B   P", with the empty lines leaving runs of
            // spaces.
            final String address = address1TextView.getText().toString() + " " +
                    address2TextView.getText().toString() + " " +
                    address3TextView.getText().toString() + " " +
                    address4TextView.getText().toString() + " " +
                    postcodeTextView.getText().toString();

            try
            {
                // A geo URI with 0,0 coordinates and a q= query asks a maps app to search for the
                // text; Locale.ENGLISH keeps the formatting independent of the device locale.
                String uri = String.format(Locale.ENGLISH, "geo:0,0?q=%s", address);
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
                startActivity(intent);
            }
            catch (Exception e)
            {
                Log.e(getLoggingName(),e.getMessage());
            }

        }
    };

    public void launchInfoRequestAlternate()
    {
        // Only sessions that accept call requests get the request form; otherwise an informational
        // alert with a no-op OK button is shown.
        if (mPemSession.isCallRequestAccepted())
        {
            FragmentManager fm = getChildFragmentManager();
            InfoRequestAlternateDialog infoRequestAlternateDialog = new InfoRequestAlternateDialog();
            infoRequestAlternateDialog.setListener(this);
            infoRequestAlternateDialog.show(fm, "fragment_info_request_alternate_dialog");
            infoRequestAlternateDialog.setCancelable(false);
        }
        else
        {
            new AlertDialog.Builder(getContext())
                    .setTitle(getContext().getString(R.string.alternativeAppointments))
                    .setMessage(getContext().getString(R.string.thisParentsEveningDoesNotAllowForRequestingAlternativeAppointments))
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {}
                    }).create().show();
        }
    }

    public void launchInfoEmailAppointments()
    {
        FragmentManager fm = getChildFragmentManager();
        InfoEmailAppointmentsDialog infoEmailAppointmentsDialog = new InfoEmailAppointmentsDialog();
        // The email is handed over before show, so the dialog's onCreateDialog can prefill the
        // field.
        infoEmailAppointmentsDialog.setEmail(mEmail);
        infoEmailAppointmentsDialog.setListener(this);
        infoEmailAppointmentsDialog.show(fm, "fragment_info_email_appointments_dialog");
        infoEmailAppointmentsDialog.setCancelable(false);

    }

    @Override
    public void onFinishInfoRequestAlternateDialog(String name, String phone, String time, String notes)
    {
        // Forwards the four form strings unchanged, together with the content id read from the
        // arguments.
        PemInteractor.sendInfoRequestAlternate(mContentId, name, phone, time, notes);
    }

    @Override
    public void onFinishInfoEmailAppointmentsDialog(String emailAddress)
    {
        // Sends to the address the user submitted, which may differ from the prefilled mEmail.
        PemInteractor.sendInfoEmailAppointments(mContentId, emailAddress);
    }
}
