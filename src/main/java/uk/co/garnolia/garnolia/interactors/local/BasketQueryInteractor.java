/*
 * Provides basket lookups that run on the database query handler and report their results through
 * EventBus success events. Each query method calls startFetchingEvent on the shared process from
 * the calling thread before posting its work. The Runnable then passes the same id to
 * stopFetchingEvent after its try block. Failed queries are only logged, so they post no success
 * event.
 */
package uk.co.garnolia.garnolia.interactors.local;

import com.j256.ormlite.stmt.QueryBuilder;

import de.greenrobot.event.EventBus;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import lombok.Data;
import uk.co.garnolia.garnolia.data.orm.models.payments.BasketItem;
import uk.co.garnolia.garnolia.data.orm.models.payments.Product;
import uk.co.garnolia.garnolia.interactors.common.FetchStateProcess;
import uk.co.garnolia.garnolia.service.ContextService;
import uk.co.garnolia.garnolia.utils.Log;

public class BasketQueryInteractor {
    public static class BasketQueryStateChangeEvent extends FetchStateProcess.FetchStateProcessEvent {
        public BasketQueryStateChangeEvent(boolean isFetching) {
            super(isFetching);
        }
    }

    /**
     * Supplies FetchStateProcess with BasketQueryStateChangeEvent instances for a given fetching
     * flag.
     */
    public static class BasketQueryStateChangedProcess extends FetchStateProcess<BasketQueryStateChangeEvent> {
        @Override
        public BasketQueryStateChangeEvent getInstance(boolean isFetching) {
            return new BasketQueryStateChangeEvent(isFetching);
        }
    }

    /**
     * Shared by every query method in this class, so start and stop calls from different queries
     * go to this one process.
     */
    public static BasketQueryStateChangedProcess sBasketQueryStateProcess = new BasketQueryStateChangedProcess();

    public static void queryForBasketItemsByProductId(final String id) {

        // Obtained before the work is posted, and captured as final so the Runnable can stop the
        // same id later.
        final int eventId = sBasketQueryStateProcess.startFetchingEvent();

        ContextService.getsDatabaseQueryHandler().post(new Runnable() {
            @Override
            public void run() {
                try {
                    QueryBuilder<BasketItem, String> queryBuilder = ContextService.getPaymentsBasketItemDao().queryBuilder();
                    List<BasketItem> items = queryBuilder.where().eq("product_id", id).query();
                    // Only the first matching item is reported. With no match, the event carries a
                    // null basketItem, so subscribers still get a reply for that product id.
                    if (items.size() > 0){
                        EventBus.getDefault().post(new QueryForBasketItemByProductIdSuccessEvent(id, items.get(0)));
                    } else {
                        EventBus.getDefault().post(new QueryForBasketItemByProductIdSuccessEvent(id, null));
                    }
                } catch (Exception e) {
                    // Catching Exception also covers ServiceMissingException and runtime errors;
                    // none of them posts an event.
                    Log.e(e);
                }
                // Placed outside the try, so the stop call also runs after a caught exception,
                // pairing it with the startFetchingEvent above.
                sBasketQueryStateProcess.stopFetchingEvent(eventId);
            }
        });
    }


    public static void queryForBasketItems() {

        final int eventId = sBasketQueryStateProcess.startFetchingEvent();

        ContextService.getsDatabaseQueryHandler().post(new Runnable() {
            @Override
            public void run() {
                try {
                    QueryBuilder<BasketItem, String> queryBuilder = ContextService.getPaymentsBasketItemDao().queryBuilder();

                    // Posts every basket item, with no filter or ordering.
                    EventBus.getDefault().post(new QueryForBasketItemsSuccessEvent(queryBuilder.query()));
                } catch (Exception e) {
                    Log.e(e);
                }
                sBasketQueryStateProcess.stopFetchingEvent(eventId);
            }
        });
    }

    public static void queryForProductsWithBasketItems() {

        final int eventId = sBasketQueryStateProcess.startFetchingEvent();

        ContextService.getsDatabaseQueryHandler().post(new Runnable() {
            @Override
            public void run() {
                try {
                    // The name ordering is not carried into the result, because the product query
                    // below sets no ordering of its own.
                    List<BasketItem> basketItems = ContextService.getPaymentsBasketItemDao().queryBuilder().orderBy("name", true).query();

                    List<String> productIds = getProductIdsFromBasketList(basketItems);

                    List<Product> products = ContextService.getPaymentsProductDao().queryBuilder().where().in("id", productIds).query();
                    EventBus.getDefault().post(new QueryForProductsWithBasketItemsSuccessEvent(products));
                } catch (SQLException e) {
                    Log.e(e);
                } catch (ContextService.ServiceMissingException e) {
                    Log.e(e);
                }
                sBasketQueryStateProcess.stopFetchingEvent(eventId);
            }
        });
    }

    /**
     * Collects distinct product ids in first-seen order, so items with product ids A, B, A give
     * [A, B].
     */
    private static List<String> getProductIdsFromBasketList(List<BasketItem> basketItems) {
        List<String> toReturn = new ArrayList<>();
        for (BasketItem basketItem:basketItems){
            if (!toReturn.contains(basketItem.getProductId())){
                toReturn.add(basketItem.getProductId());
            }
        }
        return toReturn;
    }

    @Data
    public static class QueryForBasketItemByProductIdSuccessEvent {
        private String productId;
        private BasketItem basketItem;

        public QueryForBasketItemByProductIdSuccessEvent(String id, BasketItem basketItem) {
            this.productId = id;
            this.basketItem = basketItem;
        }
    }

    @Data
    public static class QueryForBasketItemsSuccessEvent {
        List<BasketItem> basketItems;

        public QueryForBasketItemsSuccessEvent(List<BasketItem> basketItems) {
            this.basketItems = basketItems;
        }
    }

    /**
     * Holds the products that have at least one basket item, each listed once because the ids were
     * de-duplicated first.
     */
    @Data
    public static class QueryForProductsWithBasketItemsSuccessEvent {
        List<Product> productItems;

        public QueryForProductsWithBasketItemsSuccessEvent(List<Product> productItems) {
            this.productItems = productItems;
        }
    }
}
