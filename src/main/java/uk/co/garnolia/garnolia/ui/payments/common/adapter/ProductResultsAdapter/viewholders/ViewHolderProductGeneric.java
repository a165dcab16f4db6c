/*
 * Binds a product row. The constructor inflates the given layout and adds a ProductItemView wired
 * to the add-press listener; fill sets the edge decoration and passes the wrapper's product to
 * that view.
 */
package uk.co.garnolia.garnolia.ui.payments.common.adapter.ProductResultsAdapter.viewholders;

import android.view.View;
import android.view.ViewGroup;

import uk.co.garnolia.garnolia.ui.payments.common.adapter.ProductResultsAdapter.wrappers.ProductWrapper;
import uk.co.garnolia.garnolia.ui.payments.common.adapter.ProductResultsAdapter.wrappers.Wrapper;
import uk.co.garnolia.garnolia.ui.payments.common.view.ProductItemView;

public class ViewHolderProductGeneric extends ViewHolderListItem {

	ProductItemView.OnAddPressListenable mOnAddPressListenable;
	ProductItemView mProductView;

	protected ViewHolderProductGeneric(ViewGroup parent, int resId, ProductItemView.OnAddPressListenable onAddPressListenable) {
		super(parent, resId);

		mOnAddPressListenable = onAddPressListenable;

		mProductView = new ProductItemView(parent.getContext());
		mProductView.setAddPressListener(mOnAddPressListenable);
		addView(mProductView);
	}

	@Override
	public void fill(Wrapper wrapper, int position, int colour) {
		// Example: when isBottom is true the shadow shows and the divider hides, and when it is
		// false the reverse happens, so the two are never visible together.
		mBottomShadow.setVisibility(wrapper.isBottom() ? View.VISIBLE : View.GONE);
		mDivider.setVisibility(wrapper.isBottom() ? View.GONE : View.VISIBLE);
		ProductWrapper productWrapper = (ProductWrapper) wrapper;
		mProductView.fill(productWrapper.getProduct());
	}
}
