/*
 * Product row for dialogs that matches ViewHolderProduct except that it inflates
 * listitem_product_holder_dialog; all binding comes from ViewHolderProductGeneric.
 */
package uk.co.garnolia.garnolia.ui.payments.common.adapter.ProductResultsAdapter.viewholders;

import android.view.ViewGroup;

import uk.co.garnolia.garnolia.R;
import uk.co.garnolia.garnolia.ui.payments.common.view.ProductItemView;

public class ViewHolderProductDialog extends ViewHolderProductGeneric {

	public ViewHolderProductDialog(ViewGroup parent, ProductItemView.OnAddPressListenable onAddPressListenable) {
		super(parent, R.layout.listitem_product_holder_dialog, onAddPressListenable);
	}
}
