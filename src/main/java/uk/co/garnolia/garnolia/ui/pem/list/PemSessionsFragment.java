/*
 * Lists the PEM sessions for a single content id taken from the fragment arguments. On start it
 * registers with EventBus and asks for cached sessions. When the cache result arrives, the adapter
 * shows it and a server fetch starts. A successful fetch replaces the list and stops the refresh
 * spinner, while an error only stops the spinner. Tapping a row opens the booking screen in
 * SinglePaneActivity with that session's details.
 */
package uk.co.garnolia.garnolia.ui.pem.list;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;

import uk.co.garnolia.garnolia.R;
import uk.co.garnolia.garnolia.interactors.local.PemQueryInteractor;
import uk.co.garnolia.garnolia.interactors.server.PemInteractor;
import uk.co.garnolia.garnolia.ui.common.LoggingFragment;
import uk.co.garnolia.garnolia.ui.common.activity.SinglePaneActivity;
import uk.co.garnolia.garnolia.ui.pem.booking.PemBookingFragment;
import uk.co.garnolia.garnolia.utils.BundleUtils;
import uk.co.garnolia.garnolia.utils.ViewUtils;

public class PemSessionsFragment extends LoggingFragment {
    SwipeRefreshLayout mSwipeRefreshLayout;

    ListView listView;
    TextView noDataMessage;

    private PemSessionsAdapter sessionAdapter;
    /**
     * Set once in onCreateView from the jump items, then used by every cache query, server fetch
     * and booking intent.
     */
    private String mContentId;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_pem_session_list, container, false);

        mSwipeRefreshLayout = (SwipeRefreshLayout) v.findViewById(R.id.swipeToRefresh);
        listView = (ListView) v.findViewById(R.id.listView);
        noDataMessage = (TextView) v.findViewById(R.id.noData);

        /* Setup Adapter */
        sessionAdapter = new PemSessionsAdapter(getContext(), new ArrayList<>());

        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Pull-to-refresh goes straight to the server without reading the cache again.
                getSessionsFromServer(mContentId);
            }
        });

        /* Setup Colour Scheme */
        mSwipeRefreshLayout.setColorSchemeResources(
                R.color.positiveColour,
                R.color.neutralColour,
                R.color.negativeColour);

        listView.setAdapter(sessionAdapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View view, int position, long arg3) {
                // Reads the id, formatted date, subtitle and organisation id at the tapped
                // position; the date and subtitle are the same strings the row shows.
                String sessionID = sessionAdapter.getItemIdentifier(position);
                String sessionDate = sessionAdapter.getItemDate(position);
                String sessionTime = sessionAdapter.getItemSubtitle(position);
                String sessionOrg = sessionAdapter.getItemOrganisationId(position);

                Intent i = new Intent(getActivity(), SinglePaneActivity.class);
                // The action holds the booking fragment's canonical class name, and the extras
                // bundle holds the content id and session details.
                i.setAction(PemBookingFragment.class.getCanonicalName());
                i.putExtras(BundleUtils.addPemSessionToBundle(new Bundle(), mContentId, sessionID, sessionDate, sessionTime, sessionOrg));

                getActivity().startActivity(i);
            }
        });

        // The no-data message shows whenever the adapter count is 0, such as before any result
        // arrives.
        listView.setEmptyView(noDataMessage);

        String[] jumpItems = BundleUtils.getJumpItemsFromBundle(getArguments());
        // Exactly one jump item is accepted; with any other count the activity is finished and
        // mContentId stays null.
        if (jumpItems.length == 1) {
            mContentId = jumpItems[0];
        } else {
            getActivity().finish();
        }

        listView.setSmoothScrollbarEnabled(true);

        return v;
    }

    @Override
    public void onStart() {
        super.onStart();

        // Registering before the cache query gives the result event a subscriber when it is
        // posted.
        EventBus.getDefault().register(this);

        getSessionsFromCache(mContentId);
    }

    @Override
    public void onStop() {
        // Unregistering here pairs with the register in onStart, so events that arrive after
        // stopping are not delivered to this fragment.
        EventBus.getDefault().unregister(this);

        super.onStop();
    }

    /* Event Bus Events */

    public void getSessionsFromCache(String contentId) {
        PemQueryInteractor.queryPemSessionsFromContentId(contentId);
    }

    /**
     * Shows cached sessions first, then chains the server fetch, so each onStart runs a cache read
     * followed by a network fetch.
     */
    public void onEventMainThread(PemQueryInteractor.QueryPemSessionsFromContentId event) {
        sessionAdapter.setContent(event.getPemSessions());

        getSessionsFromServer(mContentId);
    }

    public void getSessionsFromServer(String contentId) {
        PemInteractor.fetchSessions(contentId);

        // The spinner stays on until a success or error event turns it off.
        ViewUtils.setRefreshing(mSwipeRefreshLayout, true);
    }

    public void onEventMainThread(PemInteractor.FetchSessionSuccessEvent event) {

        // The server list replaces the cached one, which also clears the adapter's selection.
        sessionAdapter.setContent(event.getSessions());

        ViewUtils.setRefreshing(mSwipeRefreshLayout, false);
    }

    public void onEventMainThread(PemInteractor.FetchSessionErrorEvent event) {

        // On error the list keeps whatever content it had, such as the cached sessions.
        ViewUtils.setRefreshing(mSwipeRefreshLayout, false);

    }

}
