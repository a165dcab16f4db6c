/*
 * Shared base for list rows. It inflates a given layout and looks up its container, bottom shadow
 * and divider, which subclasses toggle and fill.
 */
package uk.co.garnolia.garnolia.ui.payments.common.adapter.ProductResultsAdapter.viewholders;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import uk.co.garnolia.garnolia.R;

public abstract class ViewHolderListItem extends AbstractViewHolder {

	FrameLayout mContainer;
	View mBottomShadow;
	View mDivider;

	public ViewHolderListItem(ViewGroup parent, int resId) {
		// The layout must hold a FrameLayout with id listitemContainer, or the cast or a later
		// addView fails.
		super(LayoutInflater.from(parent.getContext()).inflate(resId, parent, false));

		mContainer = (FrameLayout) itemView.findViewById(R.id.listitemContainer);
		mBottomShadow = itemView.findViewById(R.id.bottomShadow);
		mDivider = itemView.findViewById(R.id.divider);
	}

	protected void addView(View view) {
		view.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
		mContainer.addView(view);
	}
}
