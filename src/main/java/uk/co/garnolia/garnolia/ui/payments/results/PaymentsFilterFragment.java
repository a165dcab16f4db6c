/*
 * Drawer content that combines a search box with a list of server-supplied filters and
 * pull-to-refresh. The search text lives in a single SearchFilter, which is put into ActiveFilters
 * when a search is submitted and taken out when the search is cleared; its value is saved and
 * restored across recreation. Filter lists reach the adapter either from this fragment's own fetch
 * events or from the host activity calling setFilters, and both paths post the update to a
 * handler. The fragment must be hosted by PaymentsActivity, because getPaymentActivity casts to
 * it.
 */
package uk.co.garnolia.garnolia.ui.payments.results;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;

import de.greenrobot.event.EventBus;

import java.util.List;

import uk.co.garnolia.garnolia.R;
import uk.co.garnolia.garnolia.data.orm.models.payments.ProductFilter;
import uk.co.garnolia.garnolia.interactors.server.FilterInteractor;
import uk.co.garnolia.garnolia.ui.common.LoggingFragment;
import uk.co.garnolia.garnolia.ui.payments.common.adapter.FilterAdapter;
import uk.co.garnolia.garnolia.ui.payments.common.utils.ActiveFilters;
import uk.co.garnolia.garnolia.utils.ActivityUtils;
import uk.co.garnolia.garnolia.utils.BundleUtils;
import uk.co.garnolia.garnolia.utils.StringUtils;
import uk.co.garnolia.garnolia.utils.recyclerview.DividerItemDecoration;

public class PaymentsFilterFragment extends LoggingFragment {

    RecyclerView mRecyclerView;
    SwipeRefreshLayout mSwipeLayout;
    ProgressBar mProgressBar;
    FilterAdapter mAdapter;
    SearchView mSearchView;
    View mToolbarShadow;

    /**
     * A single instance that is reused for the whole fragment; on submit it is removed before its
     * value changes and then added back.
     */
    private SearchFilter mSearchFilter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View toReturn = inflater.inflate(R.layout.fragment_payments_filter, container, false);

        mRecyclerView = (RecyclerView) toReturn.findViewById(R.id.recyclerView);
        mSwipeLayout = (SwipeRefreshLayout) toReturn.findViewById(R.id.swipeToRefresh);
        mProgressBar = (ProgressBar) toReturn.findViewById(R.id.progressBar);
        mToolbarShadow = toReturn.findViewById(R.id.toolbarShadow);

        Toolbar mToolbar = (Toolbar) toReturn.findViewById(R.id.toolbar);
        mToolbar.inflateMenu(R.menu.search_menu);
        mToolbar.setTitle(getResources().getString(R.string.filter));

        mSearchView = (SearchView) mToolbar.findViewById(R.id.search);
        ImageView closeButton = (ImageView) mSearchView.findViewById(R.id.search_close_btn);

        mSearchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // A blank query removes the search from the active filters and collapses the
                // search box, without changing the stored value.
                if (StringUtils.isBlank(query)) {
                    ActiveFilters.removeFilter(mSearchFilter);
                    mSearchView.onActionViewCollapsed();
                } else {
                    ActiveFilters.removeFilter(mSearchFilter);
                    mSearchFilter.setValue(query);
                    ActiveFilters.addFilter(mSearchFilter);
                }
                ActivityUtils.hideKeyboard(getActivity());
                // Asks the host activity to close the drawer after each submit.
                getPaymentActivity().onSearchSubmitted();
                return true;
            }

            @Override
            public boolean onQueryTextChange(String query) {
                // Returning false leaves typing to SearchView's default handling; filtering
                // happens only on submit.
                return false;
            }
        });

        // The close button is looked up by id and may be absent, hence the guard. The first tap
        // clears the text, removes the search filter and blanks its value, and a tap on an empty
        // box collapses it.
        if(closeButton != null){
            closeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if(mSearchView.getQuery().length() > 0){
                        mSearchView.setQuery("", false);
                        ActiveFilters.removeFilter(mSearchFilter);
                        mSearchFilter.setValue("");
                    } else {
                        mSearchView.onActionViewCollapsed();
                    }
                }
            });
        }

        // The adapter gets a Handler created on the thread that runs onCreateView.
        mAdapter = new FilterAdapter(new Handler());
        mRecyclerView.setAdapter(mAdapter);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        mRecyclerView.addItemDecoration(new DividerItemDecoration(getActivity(), 0));

        mSwipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                FilterInteractor.fetchFilters();
            }
        });

        mSwipeLayout.setColorSchemeResources(R.color.positiveColour,R.color.neutralColour,R.color.negativeColour);

        // The listeners above read this field only when they fire, so creating it here is in time
        // for their first callback.
        mSearchFilter = new SearchFilter();

        // Restores the saved search text into both the filter and the box without submitting it.
        if (savedInstanceState != null) {
            String searchValue = BundleUtils.getStringFromBundle(savedInstanceState);
            mSearchFilter.setValue(searchValue);
            mSearchView.setQuery(searchValue, false);
        }

        return toReturn;
    }

    @Override
    public void onStart() {
        super.onStart();
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only the search text is saved; the filter list is fetched again instead.
        BundleUtils.addStringToBundle(outState, mSearchFilter.getValue());
    }

    public void setFilters(final List<ProductFilter> filters) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                // The spinner stays visible while the list is empty and is hidden once at least
                // one filter arrives.
                mProgressBar.setVisibility(filters.size() > 0 ? View.GONE : View.VISIBLE);
                mAdapter.setFilters(filters, ActiveFilters.getFilterList());
            }
        });
    }

    public PaymentsActivity getPaymentActivity() {
        return (PaymentsActivity) getActivity();
    }

    public void onDrawerClosed() {
        // Collapses the search box when the drawer closes with no text in it, and leaves a box
        // holding text open.
        if(mSearchView.getQuery().length() == 0){
            mSearchView.onActionViewCollapsed();
        }
    }

    
    /**
     * onEventMainThread is delivered on the main thread, and the swipe spinner is stopped on both
     * success and error.
     */
    public void onEventMainThread(FilterInteractor.FetchFilterSuccessEvent event) {
        setFilters(event.getFilters());
        setSwipeEnd();
    }

    
    public void onEventMainThread(FilterInteractor.FetchFilterErrorEvent event) {
        setSwipeEnd();
    }

    private void setSwipeEnd(){
        mSwipeLayout.setRefreshing(false);
    }

    /**
     * Product filter whose field name is a fixed internal search type and which holds exactly one
     * value, titled "Search".
     */
    public static class SearchFilter extends ProductFilter {
        public SearchFilter() {
            setFilterField("androidappInternalSearchType");

            // filterValue and filterTitle are inherited arrays; starting with one empty value
            // keeps getValue from indexing an empty array.
            filterValue = new String[]{""};
            filterTitle = new String[]{"Search"};
        }

        public void setValue(String value) {
            filterValue = new String[]{value};
        }

        public String getValue() {
            return filterValue[0];
        }
    }

}
