/*
 * Lists the account's connections and lets the user accept a pending one, after asking for the
 * child's date of birth, or reject it. It also decides on back whether the caller gets RESULT_OK.
 * While the activity is started it listens on the EventBus and asks for cached connections. Fetch,
 * accept, reject and cache-query results all go through onSuccessEvent, which refills the
 * adapter's list and sets the empty view and the fab. An error tied to one connection calls
 * resetStatus on that connection and redraws the list. The account comes from the intent extras,
 * or else from the logged-in user; if neither is available, the activity closes.
 */
package uk.co.garnolia.garnolia.ui.connections;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.MainThread;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;

import de.greenrobot.event.EventBus;

import java.text.SimpleDateFormat;
import java.util.GregorianCalendar;

import lombok.Data;
import lombok.EqualsAndHashCode;
import uk.co.garnolia.garnolia.R;
import uk.co.garnolia.garnolia.data.orm.models.Connection;
import uk.co.garnolia.garnolia.data.orm.models.UserAccount;
import uk.co.garnolia.garnolia.data.orm.models.payments.SchoolIcon;
import uk.co.garnolia.garnolia.interactors.common.ErrorEvent;
import uk.co.garnolia.garnolia.interactors.local.ConnectionsQueryInteractor;
import uk.co.garnolia.garnolia.interactors.server.ConnectionsInteractor;
import uk.co.garnolia.garnolia.interactors.server.LoginInteractor;
import uk.co.garnolia.garnolia.service.ContextService;
import uk.co.garnolia.garnolia.ui.common.activity.CommonActivityParent;
import uk.co.garnolia.garnolia.ui.common.dialogs.CalendarDatePickerFragment;
import uk.co.garnolia.garnolia.ui.common.dialogs.OnDateSelectedListener;
import uk.co.garnolia.garnolia.utils.BundleUtils;
import uk.co.garnolia.garnolia.utils.Log;
import uk.co.garnolia.garnolia.utils.ToastUtils;
import uk.co.garnolia.garnolia.utils.network.NetworkUtils;

public class ConnectionsActivity extends CommonActivityParent {

    private AppBarLayout mAppBarLayout;
    private FloatingActionButton mFab;
    private View mFabLabel;


    /**
     * Account passed to every accept and reject server call.
     */
    private UserAccount mUserAccount;

    ConnectionsAdapter mConnectionsAdapter;

    /**
     * Created while the activity is being constructed, so its runnables run on the main thread's
     * looper.
     */
    Handler mHandler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_connections);

        mAppBarLayout = (AppBarLayout) findViewById(R.id.appBarLayout);
        mFab = (FloatingActionButton) findViewById(R.id.fab);
        mFabLabel = findViewById(R.id.fabLabel);
        // mProgressBar and mNoConnections are fields declared further down the class.
        mProgressBar = findViewById(R.id.progressBar);
        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        mNoConnections = findViewById(R.id.noConnections);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setTitle(getResources().getString(R.string.connections));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        mUserAccount = BundleUtils.getUserAccountFromBundle(getIntent().getExtras());

        if (null == mUserAccount) {
            try {
                mUserAccount = ContextService.getLoggedInUser();
            } catch (NetworkUtils.NotLoggedInException e) {
                Log.e(e);
                ToastUtils.makeText(R.string.youAreNoLongerLoggedInPleaseLoginAgainToAccessThisPage);
                // Returning here skips the adapter and view setup, so nothing is wired to a
                // missing account.
                finish();
                return;
            }
        }

        mConnectionsAdapter = new ConnectionsAdapter(ConnectionsActivity.this, new ConnectionsAdapter.OnConnectionAcceptedListener() {
            @Override
            public void acceptConnection(final Connection connection) {
                String pleaseEnterDateOfBirth = getResources().getString(R.string.pleaseEnterSsDateOfBirth);
                // String.format fills the resource's placeholder with the child's name.
                pleaseEnterDateOfBirth = String.format(pleaseEnterDateOfBirth, connection.getChildName());

                final CalendarDatePickerFragment datePickerFragment = new CalendarDatePickerFragment();

                Bundle bundle = new Bundle();
                BundleUtils.addStringToBundle(bundle, pleaseEnterDateOfBirth);
                // Preselects day 1, month 0, year 2000 in the date picker.
                BundleUtils.addDayMonthYearToBundle(bundle, 1, 0, 2000);
                datePickerFragment.setArguments(bundle);
                datePickerFragment.setOnDateSelectedListener(new OnDateSelectedListener() {
                    @Override
                    public void onDateSelected(int day, int month, int year) {
                        // The redraw is posted, so it runs after this callback returns and before
                        // the server call's outcome is known.
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                mConnectionsAdapter.notifyDataSetChanged();
                            }
                        });
                        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                        // GregorianCalendar takes a 0-based month, so month - 1 maps a 1-based
                        // month onto it. For example, day 15, month 3, year 2010 formats as
                        // "2010-03-15".
                        String formattedDate = sdf.format(new GregorianCalendar(year, month - 1, day).getTime());
                        // The error event carries the connection, so a failure can reset just that
                        // row in onEventMainThread(SpecificConnectionErrorEvent).
                        ConnectionsInteractor.acceptConnection(mUserAccount, connection, new SpecificConnectionErrorEvent(connection), formattedDate);
                    }
                });
                datePickerFragment.show(getSupportFragmentManager(), "DatePickerFragment");
            }

            @Override
            public void rejectConnection(final Connection connection) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        mConnectionsAdapter.notifyDataSetChanged();
                    }
                });
                // A rejection sends only the connection id, unlike an acceptance, which sends the
                // whole connection and a date.
                ConnectionsInteractor.rejectConnection(mUserAccount, connection.getId(), new SpecificConnectionErrorEvent(connection));
            }
        });

        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(mConnectionsAdapter);

        // When mFromHome is true, the fab and its label stay hidden for the whole life of the
        // activity, and onSuccessEvent leaves them alone.
        mFromHome = BundleUtils.getBooleanFromBundle(getIntent().getExtras());

        if (mFromHome) {
            mFab.setVisibility(View.GONE);
            mFabLabel.setVisibility(View.GONE);
            mFab.setTag(false);
        } else {
            mFab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The fab goes through onBackPressed, so it gets the same result and logout
                    // logic as the back key.
                    onBackPressed();
                }
            });
            mFab.setTag(true);
        }

        // The result stays RESULT_CANCELED unless onBackPressed finds an accepted connection.
        setResult(RESULT_CANCELED);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Registering before the cache query lets this activity receive the query's result event.
        // The registration is paired with unregister in onStop.
        EventBus.getDefault().register(this);
        // The spinner stays visible until a success event or a connection error event hides it.
        mProgressBar.setVisibility(View.VISIBLE);
        ConnectionsQueryInteractor.getConnectionsFromCache();
    }

    @Override
    protected void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    public void onEventMainThread(ConnectionsInteractor.FetchConnectionsSuccessEvent successEvent) {
        onSuccessEvent(successEvent);
    }

    public void onEventMainThread(ConnectionsInteractor.AcceptConnectionsSuccessEvent successEvent) {
        onSuccessEvent(successEvent);
    }

    public void onEventMainThread(ConnectionsInteractor.RejectConnectionsSuccessEvent successEvent) {
        onSuccessEvent(successEvent);
    }

    /**
     * Cache query results take the same path as server results.
     */
    public void onEvent(ConnectionsQueryInteractor.QueryForConnectionsEvent successEvent) {
        onSuccessEvent(successEvent);
    }

    public void onEventMainThread(SpecificConnectionErrorEvent errorEvent) {
        mProgressBar.setVisibility(View.GONE);
        // If the error has no target connection, only the spinner is hidden.
        if (null != errorEvent.getTarget()) {
            errorEvent.getTarget().resetStatus();
            notifyDataSetChangedSafe();
        }
    }

    public void onEventMainThread(SchoolIcon.SchoolIconUpdatedEvent schoolIconUpdated) {
        // Redraws so that rows showing school icons pick up the updated image.
        mConnectionsAdapter.notifyDataSetChanged();
    }

    private boolean mFromHome = false;

    private View mProgressBar;
    private View mNoConnections;

    /**
     * All success event types share ConnectionsSuccessEvent. An empty list shows the
     * no-connections view. When not opened from home, the fab is shown only if the event's flags
     * report a connected entry, and the label copies the fab's visibility.
     */
    @MainThread
    private void onSuccessEvent(ConnectionsInteractor.ConnectionsSuccessEvent successEvent) {
        mProgressBar.setVisibility(View.GONE);
        if (successEvent.getConnections().size() == 0) {
            mNoConnections.setVisibility(View.VISIBLE);
        } else {
            mNoConnections.setVisibility(View.GONE);
        }
        // The adapter's own list is cleared and refilled in place rather than replaced, so the
        // adapter keeps the same list object.
        mConnectionsAdapter.getConnections().clear();
        mConnectionsAdapter.getConnections().addAll(successEvent.getConnections());
        if (!mFromHome) {
            if (successEvent.getFlags().isContainsConnected()) {
                mFab.setVisibility(View.VISIBLE);
            } else {
                mFab.setVisibility(View.GONE);
            }
            mFabLabel.setVisibility(mFab.getVisibility());
        }
        mConnectionsAdapter.notifyDataSetChanged();
    }

    @Override
    protected boolean isAuthenticationRequired() {
        return false;
    }

    @Override
    protected boolean isPinProtected() {
        return false;
    }

    @Data
    @EqualsAndHashCode(callSuper = true)
    public class SpecificConnectionErrorEvent extends ErrorEvent {
        Connection target;
        public SpecificConnectionErrorEvent(Connection target) {
            this.target = target;
        }
    }

    /**
     * Posts the redraw through mHandler instead of calling the adapter directly, so it runs later
     * on the main thread's looper.
     */
    private void notifyDataSetChangedSafe() {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mConnectionsAdapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * Returns true if any connection reports isConnected, and false for an empty list. The loop
     * always checks every entry, with no early exit.
     */
    private boolean hasAtLeastOneAcceptedConnection() {
        boolean hasAtLeastOneAcceptedConnection = false;
        for (Connection c : mConnectionsAdapter.getConnections()) {
            if (c.isConnected()) {
                hasAtLeastOneAcceptedConnection = true;
            }
        }
        return hasAtLeastOneAcceptedConnection;
    }

    @Override
    public void onBackPressed() {
        // With an accepted connection, the activity finishes with RESULT_OK. Otherwise the result
        // is RESULT_CANCELED. A non-empty list prompts the user to log out or stay, and an empty
        // list finishes at once.
        if (hasAtLeastOneAcceptedConnection()) {
            setResult(RESULT_OK);
            finish();
        } else {
            setResult(RESULT_CANCELED);
            if (mConnectionsAdapter.getItemCount() > 0) {
                new AlertDialog.Builder(this, R.style.Material_Dialog)
                        .setMessage(getResources().getString(R.string.youNeedAtLeastOneApprovedConnectionToUseGarnoLia))
                        .setPositiveButton(getResources().getText(R.string.logout), new DialogInterface.OnClickListener() {
                            public void onClick(final DialogInterface dialog, int whichButton) {
                                try {
                                    // If the service is missing, the error is logged and the
                                    // activity still finishes.
                                    LoginInteractor.logout(ContextService.getInstance());
                                } catch (ContextService.ServiceMissingException e) {
                                    Log.e(e);
                                }
                                finish();
                            }
                        })
                        .setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                            // An AlertDialog button dismisses its dialog on its own, so cancel
                            // just closes the prompt and leaves the activity open.
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // Ignored.
                            }
                        })
                        .show();
            } else {
                finish();
            }
        }
    }
}
