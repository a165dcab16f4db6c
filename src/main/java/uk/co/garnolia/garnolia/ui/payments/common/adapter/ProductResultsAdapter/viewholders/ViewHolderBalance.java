/*
 * Shows a balance row. The frame inherited from ViewHolderListItem hosts a BalanceItemView built
 * in code, and fill sets the shadow and divider before passing the wrapper's product to that view.
 */
package uk.co.garnolia.garnolia.ui.payments.common.adapter.ProductResultsAdapter.viewholders;

import android.view.View;
import android.view.ViewGroup;

import uk.co.garnolia.garnolia.R;
import uk.co.garnolia.garnolia.ui.payments.common.adapter.ProductResultsAdapter.wrappers.BalanceWrapper;
import uk.co.garnolia.garnolia.ui.payments.common.adapter.ProductResultsAdapter.wrappers.Wrapper;
import uk.co.garnolia.garnolia.ui.payments.common.view.BalanceItemView;
import uk.co.garnolia.garnolia.ui.payments.common.view.ProductItemView;

public class ViewHolderBalance extends ViewHolderListItem {

	ProductItemView.OnAddPressListenable mOnAddPressListenable;
	BalanceItemView mProductView;

	public ViewHolderBalance(ViewGroup parent, ProductItemView.OnAddPressListenable onAddPressListenable) {
		super(parent, R.layout.listitem_product_holder);

		mOnAddPressListenable = onAddPressListenable;

		mProductView = new BalanceItemView(parent.getContext());
		// The add-press listener is attached once here, so every later bind reuses it.
		mProductView.setAddPressListener(mOnAddPressListenable);
		addView(mProductView);
	}

	@Override
	public void fill(Wrapper wrapper, int position, int colour) {
		// Example: when isBottom is true the shadow shows and the divider hides; when it is false
		// the reverse happens.
		mBottomShadow.setVisibility(wrapper.isBottom() ? View.VISIBLE : View.GONE);
		mDivider.setVisibility(wrapper.isBottom() ? View.GONE : View.VISIBLE);
		// Binding any wrapper other than a BalanceWrapper throws ClassCastException.
		BalanceWrapper balanceWrapper = (BalanceWrapper) wrapper;
		mProductView.fill(balanceWrapper.getProduct());
	}

}
