/*
 * Shows part-paid products in a dialog-style list built on the results base, using its own layout
 * with a toolbar that offers sort and close. It fills one unnamed category from a local part-paid
 * query, passing a sort flag that toggles on each sort request. Results arrive on
 * QueryForPartPaidProductsEvent, which stores them under the empty key and displays them. Tapping
 * add opens the add-to-basket screen with the tap position and a widened width; the close item and
 * the adapter's finish callback both finish the host activity.
 */
package uk.co.garnolia.garnolia.ui.payments.results;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

import uk.co.garnolia.garnolia.R;
import uk.co.garnolia.garnolia.data.orm.models.payments.Product;
import uk.co.garnolia.garnolia.interactors.local.ProductQueryInteractor;
import uk.co.garnolia.garnolia.ui.payments.addToBasket.AddToBasketActivity;
import uk.co.garnolia.garnolia.ui.payments.common.adapter.ProductResultsAdapter.ProductResultsAdapter;
import uk.co.garnolia.garnolia.ui.payments.common.adapter.ProductResultsAdapter.ProductResultsDialogAdapter;
import uk.co.garnolia.garnolia.utils.ActivityUtils;
import uk.co.garnolia.garnolia.utils.BundleUtils;

public class PaymentResultsProductPartPaidFragment extends PaymentResultsAncestorFragment {

    private ProductResultAdapterDialogListener mAdapterListener;
    /**
     * Sort flag passed to queryForPartPaid; it starts false and flips on each sort request.
     */
    private boolean mSortValue = false;

    @Override
    protected int getLayoutResId() {
        return R.layout.fragment_payments_results_dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View toReturn = super.onCreateView(inflater, container, savedInstanceState);

        if (toReturn == null) {
            return null;
        }

        Toolbar toolbar = (Toolbar) toReturn.findViewById(R.id.toolbar);

        toolbar.setTitle(this.getResources().getString(R.string.partPaidProducts));

        toolbar.inflateMenu(R.menu.payments_category_menu_dialog);
        toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                if (item.getItemId() == R.id.sort) {
                    // mAdapterListener is assigned only when getAdapterInstance first runs; until
                    // then the sort item does nothing.
                    if(mAdapterListener != null) {
                        mAdapterListener.onSort("");
                    }
                } else if (item.getItemId() == R.id.close) {
                    getActivity().finish();
                }
                // Returning true marks every menu click as handled, including ids other than sort
                // and close.
                return true;
            }
        });

        return toReturn;
    }

    @Override
    protected void refreshNoResults(){
        // The no-results view is never toggled in this dialog.
    }

    @Override
    protected void refreshFromCache() {
        // Passes the current sort flag and a new empty list on each reload.
        ProductQueryInteractor.queryForPartPaid(mSortValue, new ArrayList());
    }

    @Override
    protected int getColour() {
        return this.getResources().getColor(R.color.positiveColour);
    }

    @Override
    protected ProductResultsAdapter getAdapterInstance() {
        // Kept in a field so the toolbar's sort item can call the same onSort as the adapter.
        mAdapterListener = new ProductResultAdapterDialogListener() {
            @Override
            public void onAddPressed(int[] xy, int width, int height, final Product product) {

                Intent newIntent = new Intent(getContext(), AddToBasketActivity.class);

                Bundle bundle = BundleUtils.addXYCoordsToBundle(new Bundle(), xy);

                // Width is the item width plus getPixelsFromDP(32), truncated to int; e.g. 300
                // plus a conversion of 64.0 gives 364. Height is passed as -1.
                BundleUtils.addWidthAndHeightToBundle(bundle,
                        (int)(width+(ActivityUtils.getPixelsFromDP(getActivity(), 32))),
                        -1);

                BundleUtils.addProductToBundle(bundle, product);
                newIntent.putExtras(bundle);
                startActivityForResult(newIntent, RESULT_ADD_TO_BASKET);
                ((FragmentActivity) getContext()).overridePendingTransition(0, 0);
            }
        };
        return new ProductResultsDialogAdapter(mHandler, mAdapterListener);
    }

    public void onEvent(ProductQueryInteractor.QueryForPartPaidProductsEvent event) {
        // Using the same empty key each time replaces the previous list, so no clear is needed
        // before display.
        mCategories.put("", event.getProducts());
        display();
    }

    private class ProductResultAdapterDialogListener extends ResultsAdapterListener implements ProductResultsDialogAdapter.ProductResultAdapterDialogListenable {
        @Override
        public void finish() {
            getActivity().finish();
        }

        @Override
        public void onSort(String title) {
            mSortValue = !mSortValue;
            // Flips the flag and reruns the query with it, which has the same effect as
            // refreshFromCache.
            ProductQueryInteractor.queryForPartPaid(mSortValue, new ArrayList());
        }
    }
}
