/*
 * Standard product row that uses ViewHolderProductGeneric with the listitem_product_holder layout,
 * so binding and the add-press listener work as in that class.
 */
package uk.co.garnolia.garnolia.ui.payments.common.adapter.ProductResultsAdapter.viewholders;

import android.view.ViewGroup;

import uk.co.garnolia.garnolia.R;
import uk.co.garnolia.garnolia.ui.payments.common.view.ProductItemView;

public class ViewHolderProduct extends ViewHolderProductGeneric {

	public ViewHolderProduct(ViewGroup parent, ProductItemView.OnAddPressListenable onAddPressListenable) {
		super(parent, R.layout.listitem_product_holder, onAddPressListenable);
	}
}
