/*
 * Backs an expandable list in which each group is an order and each child is one of that order's
 * products, with an extra leading row for the order's barcode when it has one. setHistory copies
 * the orders, builds a per-order row list keyed by order id, and then notifies the list on the
 * main thread. The counts, lookups and views all read that list and map. Group rows show the order
 * with a coloured status and an email icon that requests the order by email through an event round
 * trip. Child rows show either product details or, for the barcode placeholder, a tappable barcode
 * image.
 */
package uk.co.garnolia.garnolia.ui.payments.history;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import de.greenrobot.event.EventBus;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import uk.co.garnolia.garnolia.R;
import uk.co.garnolia.garnolia.data.orm.models.payments.BasketItem;
import uk.co.garnolia.garnolia.data.orm.models.payments.Order;
import uk.co.garnolia.garnolia.data.orm.models.payments.Product;
import uk.co.garnolia.garnolia.interactors.server.OrderInteractor;
import uk.co.garnolia.garnolia.service.ContextService;
import uk.co.garnolia.garnolia.ui.common.activity.ProgressActivity;
import uk.co.garnolia.garnolia.ui.payments.common.utils.PaymentCategories;
import uk.co.garnolia.garnolia.utils.ActivityUtils;
import uk.co.garnolia.garnolia.utils.Barcode;
import uk.co.garnolia.garnolia.utils.BundleUtils;
import uk.co.garnolia.garnolia.utils.Log;
import uk.co.garnolia.garnolia.utils.ToastUtils;
import uk.co.garnolia.garnolia.utils.network.NetworkUtils;

public class HistoryExpandableAdapter extends BaseExpandableListAdapter {

    /**
     * Group source: list position equals group position. setHistory clears and refills it, and the
     * synchronized wrapper guards single calls from other threads.
     */
    private final List<Order> mOrders = Collections.synchronizedList(new ArrayList<Order>());
    /**
     * Kept as an Activity rather than a plain Context because getProductView starts
     * BarcodeActivity and calls overridePendingTransition on it.
     */
    private Activity mContext;
    /**
     * Used by the group row click listener to expand or collapse groups itself.
     */
    private ExpandableListView mListView;

    public HistoryExpandableAdapter(Activity context, ExpandableListView listView) {
        mContext = context;
        mListView = listView;
    }

    /**
     * Maps an order id to that order's child rows, where a null entry stands for the barcode row.
     * If two orders share an id, the later one overwrites the entry, so both groups show the later
     * order's rows.
     */
    private Map<String, List<Product>> map = Collections.synchronizedMap(new HashMap<String, List<Product>>());

    /**
     * Example: an order with a barcode and local products [A, null, B] gets rows [null, A, B], so
     * it has three children with the barcode row first. The caller's list is copied, so later
     * changes to it do not reach the adapter.
     */
    public void setHistory(final List<Order> orders) {
        mOrders.clear();
        mOrders.addAll(orders);

        map.clear();

        // Iterating a synchronized list needs its lock held, or another thread could change
        // mOrders mid-loop. The clear and addAll above each lock only for their own call.
        synchronized (mOrders) {
            for (final Order order : mOrders) {
                final List<Product> products = new ArrayList<>();
                // for the barcode view
                if (order.getBarcode() != null) {
                    // Index 0 is the only null the list can hold, and getProductView draws the
                    // barcode container for it.
                    products.add(null);
                }
                for (Product product : order.getLocalProducts()) {
                    // Nulls from the order are dropped so they cannot be mistaken for the barcode
                    // marker.
                    if (product != null) products.add(product);
                }
                map.put(order.getId(), products);
            }
        } // synchronized

        // Called only after the map is rebuilt, so the list reads counts that match mOrders.
        notifyDataSetChangedSafe();
    }

    /**
     * notifyDataSetChanged must run on the main thread. When called from another thread it is
     * posted, so the list refreshes some time after this method returns.
     */
    public void notifyDataSetChangedSafe() {

        // make sure the notification happens on the ui thread
        if (Looper.myLooper() == Looper.getMainLooper()) {
            notifyDataSetChanged();

        } else {
            // This is not the UI thread. So we have to get the UI thread and post there.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    notifyDataSetChanged();
                }
            });
        }
    }

    @Override
    public int getGroupCount() {
        return mOrders.size();
    }

    @Override
    public int getChildrenCount(final int groupPosition) {

        // An out-of-range position throws from the list rather than returning null. The map lookup
        // finds an entry because setHistory adds one for each order in mOrders.
        final Order order = (Order) getGroup(groupPosition);
        int size = 0;
        if (order != null) {
            final List<Product> products = map.get(order.getId());
            size = products.size();
        }
        return size;
    }

    @Override
    public Object getGroup(int groupPosition) {
        return mOrders.get(groupPosition);
    }

    @Override
    public Object getChild(final int groupPosition, final int childPosition) {

        final Order order = (Order) getGroup(groupPosition);
        if (order != null) {
            final List<Product> products = map.get(order.getId());
            // A child position past the end returns null, the same value used for the barcode row.
            if (products.size() > childPosition) {
                return products.get(childPosition);
            }
        }
        return null;
    }

    @Override
    public long getGroupId(int groupPosition) {
        // Every group and child id is 0. hasStableIds below returns false, so the list does not
        // rely on these ids.
        return 0;
    }

    @Override
    public long getChildId(final int groupPosition, final int childPosition) {
        return 0;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public View getGroupView(final int groupPosition, final boolean isExpanded, View convertView, ViewGroup parent) {
        // get the view
        // get the labels
        // set the label data
        // get the indicator
        // set the indicator image

        final Order order = (Order) getGroup(groupPosition);
        // Same row list that getChildrenCount uses, so the indicator and the children agree.
        final List<Product> products = map.get(order.getId());

        final View toReturn = getOrderView(mContext, convertView, parent, R.layout.listitem_payment_order_container, order, products);

        // set up expanding on clicks

        final View selectableBackground = toReturn.findViewById(R.id.selectableBackground);
        // The listener is replaced on every bind and captures the current groupPosition, so a
        // recycled row toggles the group it now shows.
        selectableBackground.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                if (mListView.isGroupExpanded(groupPosition)) {
                    mListView.collapseGroup(groupPosition);
                } else {
                    mListView.expandGroup(groupPosition);
                }
            }
        });

        // show the top shadow only on the first group
        final View topShadow = toReturn.findViewById(R.id.topShadow);
        final View bottomShadow = toReturn.findViewById(R.id.bottomShadow);
        final View dividerShadow = toReturn.findViewById(R.id.divider);
        topShadow.setVisibility(groupPosition == 0 ? View.VISIBLE : View.GONE);

        // if it's the last group and it's collapsed
        // make the divider shadow gone
        // and the bottom shadow visible
        if (groupPosition == getGroupCount() - 1 && !isExpanded) {
            // When the last group is expanded, the else branch runs and its last child row draws
            // the bottom shadow instead.
            bottomShadow.setVisibility(View.VISIBLE);
            dividerShadow.setVisibility(View.GONE);
        } else {
            bottomShadow.setVisibility(View.GONE);
            dividerShadow.setVisibility(View.VISIBLE);
        }

        final ImageView indicator = (ImageView) toReturn.findViewById(R.id.indicator);
        // The barcode placeholder counts as a child, so an order with only a barcode still shows
        // an expand arrow.
        setIndicator(products.size(), groupPosition, isExpanded, indicator);

        return toReturn;
    }

    /**
     * Reuses convertView through the OrderViewHolder stored in its tag. A recycled view must
     * therefore come from the same resid layout, or the cast fails. Colours come from the context
     * argument, while inflation uses the parent's context.
     */
    public static View getOrderView(final Context context, View convertView, final ViewGroup parent, final int resid, final Order order, final List<Product> products) {

        final OrderViewHolder holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(parent.getContext()).inflate(resid, parent, false);
            holder = new OrderViewHolder();
            holder.bar = convertView.findViewById(R.id.bar);
            holder.orderNumber = (TextView) convertView.findViewById(R.id.orderNumber);
            holder.date = (TextView) convertView.findViewById(R.id.date);
            holder.price = (TextView) convertView.findViewById(R.id.totalPrice);
            holder.status = (TextView) convertView.findViewById(R.id.orderStatus);
            holder.emailIcon = convertView.findViewById(R.id.emailIcon);

            convertView.setTag(holder);

        } else {
            holder = (OrderViewHolder) convertView.getTag();

        } // if

        // Reassigned on each bind so the click sends the order currently shown in this recycled
        // row.
        holder.emailIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // The work runs in onProgressVisible, once the progress screen is showing. That
                // screen is finished on every outcome handled below.
                ProgressActivity.startProgressActivity(context
                        , context.getResources().getString(R.string.loadingEmail)
                        , new ProgressActivity.ProgressActivityListener() {
                            @Override
                            public void onProgressVisible(final ProgressActivity activity) {

                                final String email;

                                try {
                                    // Without a logged-in user the progress screen closes and no
                                    // request is sent.
                                    email = ContextService.getLoggedInUser().getEmail();

                                } catch (NetworkUtils.NotLoggedInException e) {
                                    Log.e(e);
                                    activity.finish();
                                    return;
                                }

                                // An anonymous subscriber whose onEvent methods receive the
                                // success or error event. Each handler unregisters the subscriber
                                // after one event, so each click registers its own subscriber,
                                // which stays registered until one of the two events arrives.
                                final Object toRegister = new Object() {
                                    public void onEvent(OrderInteractor.FetchEmailForOrderSuccessEvent event) {
                                        try {
                                            // The toast and finish are in a try block so that
                                            // unregister still runs if either of them throws.
                                            ToastUtils.makeText(R.string.emailSent, Toast.LENGTH_LONG);
                                            activity.finish();

                                        } catch (Exception e) {
                                            Log.e(e);
                                        }
                                        EventBus.getDefault().unregister(this);
                                    }

                                    public void onEvent(OrderInteractor.FetchEmailForOrderErrorEvent event) {
                                        try {
                                            activity.finish();

                                        } catch (Exception e) {
                                            Log.e(e);
                                        }
                                        EventBus.getDefault().unregister(this);
                                    }
                                };
                                // Registered before the request is made, so a reply posted quickly
                                // is not missed.
                                EventBus.getDefault().register(toRegister);

                                OrderInteractor.fetchEmailForOrder(order.getId(), email);
                            }
                        });
            }
        });

        // set the order number
        holder.orderNumber.setText(String.format(parent.getResources().getString(R.string.orderS), order.getId()));

        // set the date
        holder.date.setText(DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(new Date(order.getOrderDate())));

        // set the price
        holder.price.setText(ActivityUtils.getFormattedPrice(order.getPrice()));

        // set the status
        holder.status.setText(order.getStatus());

        final int colour;
        // The status text set just above is always overwritten by one of three fixed labels. Paid
        // is tested first, so a paid order that is also expired shows Paid. The chosen colour
        // tints both the side bar and the status text.
        if (order.isPaid()) {
            colour = context.getResources().getColor(R.color.positiveColour);
            holder.status.setText("Paid");
        } else if (order.isExpired()) {
            colour = context.getResources().getColor(R.color.grey_dark);
            holder.status.setText("Unpaid and Expired");
        } else {
            colour = context.getResources().getColor(R.color.neutralColour);
            holder.status.setText("Unpaid");
        }
        holder.bar.setBackgroundColor(colour);
        holder.status.setTextColor(colour);

        return convertView;
    }

    /**
     * childCount 0 gives a transparent image, so the row keeps its layout without an arrow.
     * Otherwise the arrow points up when the group is expanded and down when it is collapsed.
     */
    public static void setIndicator(final int childCount, final int groupPosition, final boolean isExpanded, final ImageView indicator) {
        if (childCount == 0) {
            // this group has no children therefore don't display an indicator
            indicator.setImageResource(android.R.color.transparent);

        } else if (isExpanded) {
            indicator.setImageResource(R.drawable.ic_grey_light_expand_less_36dp);

        } else {
            indicator.setImageResource(R.drawable.ic_grey_light_expand_more_36dp);
        }
    }

    @Override
    public View getChildView(final int groupPosition, final int childPosition, final boolean isLastChild, View convertView, final ViewGroup parent) {
        // get the view
        // get the order
        // get the product
        // set the product data
        // if it is the last product of the last order
        //      set the bottom shadow visible / divider gone
        // else
        //      set the bottom shadow gone / divider visible

        final Order order = (Order) getGroup(groupPosition);
        // null here means the barcode row, or a position past the end of the row list.
        final Product product = (Product) getChild(groupPosition, childPosition);

        final View toReturn = getProductView(mContext, convertView, parent, R.layout.listitem_payment_order_product_container, order, product);

        final View bottomShadow = toReturn.findViewById(R.id.bottomShadow);
        final View dividerShadow = toReturn.findViewById(R.id.divider);

        // Example: with 2 groups where group 1 has 3 children, only child 2 of group 1 takes the
        // bottom shadow.
        if (groupPosition == getGroupCount() - 1 && childPosition == getChildrenCount(groupPosition) - 1) {
            // it's last order and last product therefore the divider shadow shouldn't display
            // and the bottom shadow should
            bottomShadow.setVisibility(View.VISIBLE);
            dividerShadow.setVisibility(View.GONE);

        } else {
            bottomShadow.setVisibility(View.GONE);

            // The last product of a non-final order gets the dark divider, which separates orders.
            // Rows inside an order get the light one.
            if (childPosition == getChildrenCount(groupPosition) - 1) {
                // it's last product of the order

                dividerShadow.setBackgroundResource(R.drawable.shadow_cardview_elevation_2dp_leftright_darkgrey);
            } else {
                dividerShadow.setBackgroundResource(R.drawable.shadow_cardview_elevation_2dp_leftright_lightgrey);
            }

            dividerShadow.setVisibility(View.VISIBLE);
        }

        return toReturn;
    }

    /**
     * Inflates from the Activity and reuses rows through the ProductViewHolder tag, like
     * getOrderView. The row is filled in one of three ways: product details, barcode, or neither
     * section shown.
     */
    public static View getProductView(final Activity context, View convertView, final ViewGroup parent, final int resid, final Order order, final Product product) {
        final ProductViewHolder holder;
        if (convertView != null) {
            holder = (ProductViewHolder) convertView.getTag();

        } else {
            convertView = LayoutInflater.from(context).inflate(resid, parent, false);

            holder = new ProductViewHolder();
            holder.productContainer = convertView.findViewById(R.id.productContainer);
            holder.barcodeContainer = convertView.findViewById(R.id.barcodeContainer);
            holder.quantity = (TextView) convertView.findViewById(R.id.quantity);
            holder.school = (TextView) convertView.findViewById(R.id.school);
            holder.icon = (ImageView) convertView.findViewById(R.id.icon);
            holder.productName = (TextView) convertView.findViewById(R.id.productName);

            holder.priceContainer = convertView.findViewById(R.id.priceContainer);
            holder.productPrice = (TextView) convertView.findViewById(R.id.productPrice);

            holder.pricePaid = (TextView) convertView.findViewById(R.id.pricePaid);
            holder.pricePaidContainer = convertView.findViewById(R.id.pricePaidLabel);

            holder.priceRemaining = (TextView) convertView.findViewById(R.id.priceOutstanding);
            holder.priceOutstandingContainer = convertView.findViewById(R.id.priceOutstandingLabel);

            holder.barcodeIcon = (ImageView) convertView.findViewById(R.id.barcode);

            convertView.setTag(holder);
        } // if

        if (product != null) {
            holder.productContainer.setVisibility(View.VISIBLE);
            holder.barcodeContainer.setVisibility(View.GONE);

            // show it
            holder.icon.setImageResource(PaymentCategories.getImageResource(product.getCategoryId()));
            final String productNameString = product.getName();
            final String selectedOption = product.getSelectedOptionString();
            final String selectedChild;
            // Only the first entry of the child list is named in the description.
            if (product.getChildList().size() == 0) {
                selectedChild = null;
            } else {
                selectedChild = product.getChildList().get(0).getName();
            }
            holder.school.setText(product.getSchoolName());

            // set the quantity
            holder.quantity.setText(String.valueOf(product.getQuantity()));

            // set the name, the child and the option if present
            holder.productName.setText(BasketItem.getBasketDescription(productNameString, selectedOption, selectedChild));

            // Balance products hide the price line but still show the paid and outstanding
            // amounts.
            if (product.getCategoryId() == PaymentCategories.BALANCE) {
                holder.priceContainer.setVisibility(View.GONE);

            } else {
                holder.priceContainer.setVisibility(View.VISIBLE);

                // set the price
                holder.productPrice.setText(ActivityUtils.getFormattedPrice(product.getPrice()));
            }

            // set the amount left to pay
            final float leftToPay = product.getPrice() - product.getTotalPaid();
            // Example: price 10 and total paid 4 show 6 outstanding. Paid 10 or more gives 0 or
            // less, which hides both the value and its label.
            if (leftToPay > 0) {
                holder.priceRemaining.setText(ActivityUtils.getFormattedPrice(leftToPay));
                holder.priceRemaining.setVisibility(View.VISIBLE);
                holder.priceOutstandingContainer.setVisibility(View.VISIBLE);

            } else {
                holder.priceRemaining.setVisibility(View.GONE);
                holder.priceOutstandingContainer.setVisibility(View.GONE);
            }

            // Uses getTotalPaidForThisOrder, a different getter from the getTotalPaid used for the
            // outstanding amount above.
            holder.pricePaid.setText(ActivityUtils.getFormattedPrice(product.getTotalPaidForThisOrder()));

        } else if (order != null && order.getBarcode() != null) {
            // The bitmap is rebuilt on every bind of the barcode row.
            final Bitmap barcode = Barcode.getBitmap(order.getBarcode());

            holder.barcodeIcon.setImageBitmap(barcode);
            holder.barcodeContainer.setVisibility(View.VISIBLE);
            holder.productContainer.setVisibility(View.GONE);

            final ImageView barcodeIcon = holder.barcodeIcon;

            holder.barcodeContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    // If no bitmap was produced, tapping does nothing.
                    if (barcode != null) {
                        final Intent newIntent = new Intent(context, BarcodeActivity.class);

                        // put x y coords into bundle
                        final int[] xy = new int[2];
                        // The extras carry the icon's on-screen position, the bitmap's width and
                        // height, the formatted order number and the raw barcode.
                        barcodeIcon.getLocationOnScreen(xy);
                        Bundle bundle = BundleUtils.addXYCoordsToBundle(new Bundle(), xy);

                        // put the width and the height into bundle
                        BundleUtils.addWidthAndHeightToBundle(bundle, barcode.getWidth(), barcode.getHeight());

                        // put the order number in the bundle
                        BundleUtils.addStringToBundle(bundle, String.format(context.getResources().getString(R.string.orderS), order.getId()));

                        // put the barcode in the bundle
                        BundleUtils.addBarcodeToBundle(bundle, order.getBarcode());

                        newIntent.putExtras(bundle);

                        context.startActivity(newIntent);
                        // Zero animation ids suppress the default window transition.
                        context.overridePendingTransition(0, 0);
                    } // if
                }
            });

        } else {
            // A null product with no barcode leaves an empty row.
            holder.barcodeContainer.setVisibility(View.GONE);
            holder.productContainer.setVisibility(View.GONE);
        }

        return convertView;
    }

    @Override
    public boolean isChildSelectable(final int groupPosition, final int childPosition) {
        // Child rows are not selectable. The barcode row reacts through its own click listener
        // instead.
        return false;
    }

    /**
     * Caches the group row's subviews in the view tag so recycled rows skip findViewById.
     */
    private static class OrderViewHolder {
        View bar;
        TextView orderNumber;
        TextView date;
        TextView price;
        TextView status;
        View emailIcon;
    }

    /**
     * Caches both the product section and the barcode section, because one row layout serves both
     * kinds of child.
     */
    private static class ProductViewHolder {
        View productContainer;
        View barcodeContainer;
        TextView quantity;
        TextView school;
        ImageView icon;
        TextView productName;
        View priceContainer;
        TextView productPrice;
        View pricePaidContainer;
        TextView pricePaid;
        View priceOutstandingContainer;
        TextView priceRemaining;
        ImageView barcodeIcon;
    }
}
