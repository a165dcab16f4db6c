/*
 * Base row holder for the product results list; each subclass binds its row from a Wrapper, a
 * position and a colour.
 */
package uk.co.garnolia.garnolia.ui.payments.common.adapter.ProductResultsAdapter.viewholders;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import uk.co.garnolia.garnolia.ui.payments.common.adapter.ProductResultsAdapter.wrappers.Wrapper;

public abstract class AbstractViewHolder extends RecyclerView.ViewHolder {

	public AbstractViewHolder (View itemView) {
		super(itemView);
	}

	abstract public void fill(Wrapper wrapper, int position, int colour);

}
