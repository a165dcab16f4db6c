/*
 * Shows the transaction history of the balance linked to the product passed in the fragment
 * arguments. On start it registers on the default EventBus, shows a spinner and asks the server
 * interactor to fetch transactions for that balance id. A finished or error event hides the
 * spinner, and an update event triggers a local query whose result event refills the list adapter.
 * Every handler drops events whose balance id differs from the product's. The bus registration
 * lasts from onStart to onStop.
 */
package uk.co.garnolia.garnolia.ui.payments.balances;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

import uk.co.garnolia.garnolia.R;
import uk.co.garnolia.garnolia.data.orm.models.payments.BalanceTransaction;
import uk.co.garnolia.garnolia.data.orm.models.payments.Product;
import uk.co.garnolia.garnolia.interactors.local.BalanceQueryInteractor;
import uk.co.garnolia.garnolia.interactors.server.BalanceInteractor;
import uk.co.garnolia.garnolia.ui.common.LoggingFragment;
import uk.co.garnolia.garnolia.utils.ActivityUtils;
import uk.co.garnolia.garnolia.utils.BundleUtils;

public class TopUpChildHistoryFragment extends LoggingFragment {

    ListView mListView;
    ProgressBar mProgressBar;

    TransactionAdapter mAdapter;

    /**
     * Read in onCreateView, which runs before onStart. Its linked balance id keys the fetch, the
     * local query and every event filter, so it must be set before onStart uses it.
     */
    Product mProduct;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View toReturn = inflater.inflate(R.layout.fragment_topup_history, container, false);

        mListView = (ListView) toReturn.findViewById(R.id.listView);
        mProgressBar = (ProgressBar) toReturn.findViewById(R.id.progressBar);

        mAdapter = new TransactionAdapter();
        mListView.setAdapter(mAdapter);

        mProduct = BundleUtils.getProductFromBundle(getArguments());

        return toReturn;
    }

    @Override
    public void onStart() {
        super.onStart();

        // Registering before the fetch starts means no result event can be posted before this
        // fragment is subscribed.
        EventBus.getDefault().register(this);

        mProgressBar.setVisibility(View.VISIBLE);
        // The spinner stays visible until a finished or error event for this same balance id
        // arrives. The transactions themselves reach the list only through the update-then-query
        // chain below.
        BalanceInteractor.fetchBalanceTransactions(mProduct.getLinkedToBalance());
    }

    @Override
    public void onStop() {
        EventBus.getDefault().unregister(this);

        super.onStop();
    }

    public void onEventMainThread(BalanceInteractor.FetchBalanceTransactionsFinishedEvent event) {
        // The default bus is shared, so events for other balances arrive here too and are ignored.
        if (event.getBalanceId().equals(mProduct.getLinkedToBalance())) {
            mProgressBar.setVisibility(View.GONE);
        }
    }

    public void onEventMainThread(BalanceInteractor.FetchBalanceTransactionsErrorEvent event) {
        if (event.getBalanceId().equals(mProduct.getLinkedToBalance())) {
            mProgressBar.setVisibility(View.GONE);
        }
    }

    public void onEventMainThread(BalanceInteractor.FetchBalanceTransactionsUpdateEvent event) {
        if (event.getBalanceId().equals(mProduct.getLinkedToBalance())) {
            // This handler takes no transactions from the update event. It re-reads them from
            // local storage, and the answer comes back as a QueryForBalanceTransactionsByIdEvent.
            BalanceQueryInteractor.queryForBalanceTransactions(mProduct.getLinkedToBalance());
        }
    }

    public void onEventMainThread(BalanceQueryInteractor.QueryForBalanceTransactionsByIdEvent event) {
        if (event.getBalanceId().equals(mProduct.getLinkedToBalance())) {
            // setTransactions copies into the adapter's own list and does not refresh the view, so
            // notifyDataSetChanged must follow it.
            mAdapter.setTransactions(event.getTransactions());

            mAdapter.notifyDataSetChanged();
        }
    }

    private static class TransactionAdapter extends BaseAdapter {

        /**
         * Owned by the adapter and never replaced: setTransactions clears and refills this same
         * list.
         */
        List<BalanceTransaction> mTransactions = new ArrayList<>();

        private void setTransactions(List<BalanceTransaction> transactions) {
            mTransactions.clear();
            mTransactions.addAll(transactions);
        }


        @Override
        public int getCount() {
            return mTransactions.size();
        }

        @Override
        public Object getItem(int position) {
            // Positions at or past the end return null, for example position 3 when three rows
            // exist. getView then leaves that row's views unfilled.
            return mTransactions.size() > position ? mTransactions.get(position) : null;
        }

        @Override
        public long getItemId(int position) {
            // Every row reports id 0, so ids cannot tell rows apart.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            ViewHolder holder;

            // A recycled row already carries the ViewHolder that was stored in its tag when it was
            // first inflated below, so its views are not looked up again.
            if (convertView != null) {
                holder = (ViewHolder) convertView.getTag();
            } else {
                convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.listitem_transaction, parent, false);
                holder = new ViewHolder();
                holder.icon = (ImageView) convertView.findViewById(R.id.icon);
                holder.name = (TextView) convertView.findViewById(R.id.name);
                holder.date = (TextView) convertView.findViewById(R.id.date);
                holder.type = (TextView) convertView.findViewById(R.id.type);
                holder.price = (TextView) convertView.findViewById(R.id.price);
                holder.balance = (TextView) convertView.findViewById(R.id.balance);
                convertView.setTag(holder);
            }

            BalanceTransaction transaction = (BalanceTransaction) getItem(position);

            if (transaction != null) {
                holder.name.setText(transaction.getProductName());
                holder.date.setText(ActivityUtils.getFormattedDateTime(ActivityUtils.getDateLong(transaction.getDate())));

                holder.price.setText(ActivityUtils.getFormattedPrice(transaction.getAmount()));
                holder.balance.setText(ActivityUtils.getFormattedPrice(transaction.getBalance()));

                // Type codes map to an icon and a label: 1 and 3 share the pound icon but get
                // different labels, and 2 gets the basket icon. Any other value sets neither the
                // icon nor the type text here.
                if(transaction.getType() == 1) {
                    holder.icon.setImageResource(R.drawable.ic_grey_light_pound_48dp);
                    holder.type.setText(parent.getContext().getResources().getString(R.string.saleRefund));
                }else if(transaction.getType() == 2) {
                    holder.icon.setImageResource(R.drawable.ic_grey_light_shopping_basket_24dp);
                    holder.type.setText(parent.getContext().getResources().getString(R.string.tillAdjustment));
                }else if(transaction.getType() == 3) {
                    holder.icon.setImageResource(R.drawable.ic_grey_light_pound_48dp);
                    holder.type.setText(parent.getContext().getResources().getString(R.string.pluspayPayment));
                }
            }

            return convertView;
        }

        private static class ViewHolder {
            ImageView icon;
            TextView name;
            TextView date;
            TextView type;
            TextView price;
            TextView balance;
        }
    }

}
