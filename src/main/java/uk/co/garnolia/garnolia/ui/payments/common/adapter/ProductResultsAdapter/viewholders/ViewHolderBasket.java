/*
 * Shows one basket entry. fill sets the bottom shadow from the wrapper's isBottom flag and passes
 * the wrapper's basket item to a BasketItemView added into the inherited container.
 */
package uk.co.garnolia.garnolia.ui.payments.common.adapter.ProductResultsAdapter.viewholders;

import android.view.View;
import android.view.ViewGroup;

import uk.co.garnolia.garnolia.R;
import uk.co.garnolia.garnolia.ui.payments.common.adapter.ProductResultsAdapter.wrappers.BasketProductItemWrapper;
import uk.co.garnolia.garnolia.ui.payments.common.adapter.ProductResultsAdapter.wrappers.Wrapper;
import uk.co.garnolia.garnolia.ui.payments.common.view.BasketItemView;

public class ViewHolderBasket extends ViewHolderListItem {

	BasketItemView mBasketItemView;

	public ViewHolderBasket(ViewGroup parent) {
		super(parent, R.layout.listitem_basket);

		mBasketItemView = new BasketItemView(parent.getContext());
		addView(mBasketItemView);
	}

	@Override
	public void fill(Wrapper wrapper, int position, int colour) {
		// Only the shadow is toggled here; the divider keeps whatever visibility it already has.
		mBottomShadow.setVisibility(wrapper.isBottom() ? View.VISIBLE : View.GONE);
		// Requires a BasketProductItemWrapper, otherwise ClassCastException.
		BasketProductItemWrapper basketItemWrapper = (BasketProductItemWrapper) wrapper;
		mBasketItemView.fill(basketItemWrapper.getBasketItem());
	}

}
