/*
 * Builds and hosts a swipe-to-refresh list screen for one category. The static factory picks a
 * concrete subclass from the category id and stores the id, plus any items to jump to, in the
 * fragment's arguments. onCreateView later reads these back, binds the shared views and may open
 * the first jump item. Subclasses must call initList with their adapter after super.onCreateView,
 * and must implement onRefresh, which a pull-down gesture triggers.
 */
package uk.co.garnolia.garnolia.ui.categories.fragments;

import android.os.Bundle;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import uk.co.garnolia.garnolia.R;
import uk.co.garnolia.garnolia.ui.categories.adapters.CategoryListAdapter;
import uk.co.garnolia.garnolia.ui.common.LoggingFragment;
import uk.co.garnolia.garnolia.ui.common.activity.CommonActivityParent;
import uk.co.garnolia.garnolia.ui.home.HomeActivity;
import uk.co.garnolia.garnolia.utils.BundleUtils;
import uk.co.garnolia.garnolia.utils.CategoryUtils;
import uk.co.garnolia.garnolia.utils.ViewUtils;

public abstract class BaseCategoryListFragment<T extends CategoryListAdapter> extends LoggingFragment {

	/**
	 * Read from the arguments in onCreateView and holds 0 until then.
	 */
	protected int mCategory;

	protected RecyclerView mRecyclerView;
	private View mNoData;
	private SwipeRefreshLayout mSwipeRefresh;
	private CoordinatorLayout mCoordinatorLayout;
	private AppBarLayout mAppBarLayout;

	/**
	 * Null until a subclass calls initList.
	 */
	protected T mAdapter;

	/**
	 * Maps the id to a subclass: 4 gives CategoryListEventFragment and 3 gives
	 * CategoryListFeedBasicFragment, and any id outside 1 to 8 throws RuntimeException. The
	 * category is always stored, but selectedItems are stored only when non-null and non-empty.
	 */
	public static BaseCategoryListFragment getCategoryFragment(int category, String[] selectedItems){

		BaseCategoryListFragment toReturn;

		if (category == 6){
			toReturn = new CategoryListAbsenceFragment();
		} else if (category == 8){
			toReturn = new CategoryListFeedDeletedFragment();
		} else if (category == 4){
			toReturn = new CategoryListEventFragment();
		} else if (category == 7
				|| category == 1
				|| category == 3
				|| category == 5
				|| category == 2){
			toReturn = new CategoryListFeedBasicFragment();
		} else {
			throw new RuntimeException("Was passed wrong category id: " + category);
		}

		Bundle toAdd = BundleUtils.addJumpCategoryToBundle(new Bundle(), category);

		if (selectedItems != null && selectedItems.length > 0)
			BundleUtils.addJumpItemsToBundle(toAdd, selectedItems);

		toReturn.setArguments(toAdd);

		return toReturn;
	}

	/**
	 * Subclasses override this to inflate another layout, which must still contain every view id
	 * looked up in onCreateView.
	 */
	public int getLayoutResId() {
		return R.layout.fragment_category_list;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(getLayoutResId(), container, false);

		setHasOptionsMenu(true);

		mSwipeRefresh = view.findViewById(R.id.swipeToRefresh);
		mRecyclerView = view.findViewById(R.id.recyclerView);
		mNoData = view.findViewById(R.id.noData);
		mCoordinatorLayout = view.findViewById(R.id.coordinatorLayout);
		mAppBarLayout = view.findViewById(R.id.appBarLayout);

		mRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));

		mSwipeRefresh.setColorSchemeResources(R.color.positiveColour, R.color.neutralColour, R.color.negativeColour);
		mSwipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				BaseCategoryListFragment.this.onRefresh();
			}
		});

		mCategory = BundleUtils.getJumpCategoryFromBundle(getArguments());
		String[] jumpItems = BundleUtils.getJumpItemsFromBundle(getArguments());

		// The first jump item is opened only on a fresh creation, so recreating the fragment from
		// saved state does not launch it again. Items after the first are not used here.
		if (savedInstanceState == null && jumpItems != null && jumpItems.length > 0){
			onItemSelected(jumpItems[0], mCategory);
		}

		getSupportActionBar().setTitle(CategoryUtils.getCategoryName(getContext(), mCategory));

		return view;
	}

	/**
	 * Tells the host which category is showing each time the fragment resumes. The host must be a
	 * HomeActivity or the cast throws ClassCastException.
	 */
	@Override
	public void onResume() {
		super.onResume();

		((HomeActivity) getActivity()).notifySelectedCategoryChanged(mCategory);
	}

	/**
	 * Requires super.onCreateView to have run first, because it uses the list, empty view and
	 * refresh layout found there. The adapter is given the empty view to manage.
	 */
	protected void initList(T adapter){
		mAdapter = adapter;
		mAdapter.setEmptyView(mNoData);

		mRecyclerView.setAdapter(adapter);

		mSwipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				BaseCategoryListFragment.this.onRefresh();
			}
		});
	}

	/**
	 * Shows or hides the pull-to-refresh spinner through ViewUtils.
	 */
	protected void setRefreshing(boolean refreshing){
		ViewUtils.setRefreshing(mSwipeRefresh, refreshing);
	}

	/**
	 * Opens the category activity for the given item id; subclasses call it from their item
	 * clicks.
	 */
	protected void onItemSelected(String id, int category){
		startActivity(CommonActivityParent.getCategoryActivityIntent(getContext(), category, id));
	}

	/**
	 * Runs on a pull-down gesture; subclasses reload their data and switch the spinner with
	 * setRefreshing.
	 */
	protected abstract void onRefresh();
}
