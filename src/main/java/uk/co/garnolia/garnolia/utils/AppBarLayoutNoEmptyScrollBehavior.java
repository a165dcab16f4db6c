package uk.co.garnolia.garnolia.utils;

import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CoordinatorLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * An appbarlayout behaviour which will only scroll if the recyclerview is actually scrollable.
 * This stops the scrollable part of the view jumping in a strange way if it only half fills
 * the screen
 */
public class AppBarLayoutNoEmptyScrollBehavior extends AppBarLayout.Behavior
{
	RecyclerView mRecyclerView;
	
	public AppBarLayoutNoEmptyScrollBehavior(RecyclerView recyclerView)
	{
		mRecyclerView = recyclerView;
	}
	
	/** Function for determining if the recyclerview is scrollable */
	public boolean isRecyclerViewScrollable(AppBarLayout appBarLayout, RecyclerView recyclerView)
	{
	    // Content must exceed the RecyclerView height less the app bar: height 1000, bar 200,
	    // range 900 counts as scrollable.
	    int recyclerViewHeight = recyclerView.getHeight();
	    recyclerViewHeight -= (appBarLayout != null) ? appBarLayout.getHeight() : 0;
	    return (recyclerView.computeVerticalScrollRange() > recyclerViewHeight);
	}

	@Override
    public boolean onStartNestedScroll(CoordinatorLayout parent, AppBarLayout child, View directTargetChild, View target, int nestedScrollAxes)
    {
		// Returning false refuses the nested scroll, so the app bar stays put.
		return isRecyclerViewScrollable(child, mRecyclerView) ? super.onStartNestedScroll(parent, child, directTargetChild, target,nestedScrollAxes) : false;
    }
}
