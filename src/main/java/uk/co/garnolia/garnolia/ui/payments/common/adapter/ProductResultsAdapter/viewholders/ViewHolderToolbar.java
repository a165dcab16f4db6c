/*
 * Coloured toolbar row. fill sets the card colour, toolbar colour and title, and shows the sort
 * item only when the wrapper has more than one child. Menu clicks go to onMenuItemClick, which
 * passes sort taps to the subclass's onSort with the wrapper's title.
 */
package uk.co.garnolia.garnolia.ui.payments.common.adapter.ProductResultsAdapter.viewholders;

import android.support.v7.widget.CardView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.ViewGroup;

import uk.co.garnolia.garnolia.R;
import uk.co.garnolia.garnolia.ui.payments.common.adapter.ProductResultsAdapter.wrappers.ToolbarWrapper;
import uk.co.garnolia.garnolia.ui.payments.common.adapter.ProductResultsAdapter.wrappers.Wrapper;

public abstract class ViewHolderToolbar extends AbstractViewHolder {

	CardView mCardView;
	Toolbar mToolBar;

	public ViewHolderToolbar(ViewGroup parent) {
		super(LayoutInflater.from(parent.getContext()).inflate(R.layout.listitem_toolbar, parent, false));

		mCardView = (CardView) itemView.findViewById(R.id.cardview);
		mToolBar = (Toolbar) itemView.findViewById(R.id.toolbar);

		// getCategoryMenu runs during construction, so an override must not depend on subclass
		// fields, which are not yet assigned at that point.
		mToolBar.inflateMenu(getCategoryMenu());
	}

	public int getCategoryMenu() {
		return R.menu.payments_category_menu;
	}

	@Override
	public void fill(Wrapper wrapper, int position, final int colour) {
		final ToolbarWrapper toolbarWrapper = (ToolbarWrapper) wrapper;

		// Example: a child count of 1 hides sort, and a count of 2 shows it.
		boolean showSort = toolbarWrapper.getChildCount() > 1;

		mCardView.setCardBackgroundColor(colour);
		mToolBar.setTitle(toolbarWrapper.getTitle());
		mToolBar.setBackgroundColor(colour);
		mToolBar.getMenu().findItem(R.id.sort).setVisible(showSort);
		// Each bind creates a new listener that captures this wrapper, so a recycled holder
		// reports clicks for the row it was last bound to.
		mToolBar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				return ViewHolderToolbar.this.onMenuItemClick(item, toolbarWrapper);
			}
		});
	}

	public boolean onMenuItemClick(MenuItem item, ToolbarWrapper toolbarWrapper) {

		switch (item.getItemId()) {
			case R.id.sort:
				onSort(toolbarWrapper.getTitle());
				break;
		}
		// Returns true for every item, including ids the switch does not handle.
		return true;
	}

	abstract public void onSort(String name);
}
