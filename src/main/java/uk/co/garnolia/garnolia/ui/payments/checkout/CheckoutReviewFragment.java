/*
 * Shows the order just paid for: a header row, then a barcode row when the order has one, then one
 * row per product, plus a button that closes the activity. The order id comes from the fragment
 * arguments. onStart registers with EventBus and queries the local order store, and the resulting
 * event builds the rows on the main thread. A missing order or product list ends the activity with
 * a toast instead.
 */
package uk.co.garnolia.garnolia.ui.payments.checkout;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import de.greenrobot.event.EventBus;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import uk.co.garnolia.garnolia.R;
import uk.co.garnolia.garnolia.data.orm.models.payments.BasketItem;
import uk.co.garnolia.garnolia.data.orm.models.payments.Order;
import uk.co.garnolia.garnolia.data.orm.models.payments.Product;
import uk.co.garnolia.garnolia.interactors.common.DatabaseQueryRunnable;
import uk.co.garnolia.garnolia.interactors.local.OrderQueryInteractor;
import uk.co.garnolia.garnolia.service.ContextService;
import uk.co.garnolia.garnolia.ui.common.LoggingFragment;
import uk.co.garnolia.garnolia.ui.payments.history.HistoryExpandableAdapter;
import uk.co.garnolia.garnolia.utils.BundleUtils;
import uk.co.garnolia.garnolia.utils.ToastUtils;

public class CheckoutReviewFragment extends LoggingFragment
{
    LinearLayout containerFrame;
    ProgressBar progressBar;
    View finish;
    String orderId;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        final View toReturn = inflater.inflate(R.layout.fragment_payments_checkout_review, container, false);

        containerFrame = (LinearLayout)toReturn.findViewById(R.id.container);
        progressBar = (ProgressBar)toReturn.findViewById(R.id.progressBar);
        finish = toReturn.findViewById(R.id.finish);
        // Read once per view creation and reused by every query that onStart issues.
        orderId = BundleUtils.getStringFromBundle(getArguments());

        finish.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(final View v)
            {
                // Finishing ends the whole checkout activity, not just this fragment.
                getActivity().finish();
            }
        });

        // Basket items will be cleared if this is the first load of this activity (that is this isn't a rotation)
        if (savedInstanceState == null)
        {
            new DatabaseQueryRunnable(null)
            {
                @Override
                public void safeRun() throws SQLException, ContextService.ServiceMissingException
                {
                    BasketItem.clearTable();
                }
            };
        }

        return toReturn;
    }

    @Override
    public void onStart()
    {
        super.onStart();
        EventBus.getDefault().register(this);

        // Queried on every start, so returning to the screen reloads the order; the result arrives
        // as QueryForOrderByIdEvent while the fragment is registered.
        OrderQueryInteractor.queryForId(orderId);
    }

    @Override
    public void onStop()
    {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    public void onEventMainThread(final OrderQueryInteractor.QueryForOrderByIdEvent event)
    {
        final Order order = event.getOrder();
        if (order == null || order.getLocalProducts() == null)
        {
            ToastUtils.makeText(getResources().getString(R.string.couldntLoadOrder), Toast.LENGTH_LONG);
            getActivity().finish();
            return;
        }

        // Null entries are dropped here so the product rows below never receive a null product.
        final List<Product> products = new ArrayList<Product>();
        for (Product product: order.getLocalProducts())
        {
            if (product != null)
            {
                products.add(product);
            }
        }

        View toAdd = HistoryExpandableAdapter.getOrderView(getActivity(), null, containerFrame, R.layout.listitem_payment_order, order, products);
        // The expand indicator is hidden because the products are laid out directly beneath this
        // header rather than in an expandable list.
        toAdd.findViewById(R.id.indicator).setVisibility(View.GONE);
        progressBar.setVisibility(View.GONE);
        // Cleared before adding because each onStart runs the query again; without this, a second
        // result would append a duplicate set of rows.
        containerFrame.removeAllViews();
        containerFrame.addView(toAdd, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        if (order.getBarcode() != null)
        {
            // The barcode row is requested with a null product and placed before the product rows.
            toAdd = HistoryExpandableAdapter.getProductView(getActivity(), null, containerFrame, R.layout.listitem_payment_order_product, order, null);
            containerFrame.addView(toAdd, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }

        for (int i = 0; i < products.size(); i++)
        {
            final Product product = products.get(i);
            toAdd = HistoryExpandableAdapter.getProductView(getActivity(), null, containerFrame, R.layout.listitem_payment_order_product, order, product);
            containerFrame.addView(toAdd, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
    }
}
