/*
 * Runs read-only product queries against the local ORMLite database off the calling thread and
 * delivers each result as an EventBus event. Each public query method takes an event id from the
 * shared sProductQueryStateProcess and posts a Runnable to the database query handler. That
 * Runnable builds a query that usually combines optional ProductFilter conditions (through
 * getWhere) with a restriction to the product ids of the newest ProductSummary (through
 * getCurrentIds), posts a typed result event, then stops the fetching event. Subscribers therefore
 * see state-change events around every query, and a result event only when the query succeeds.
 */
package uk.co.garnolia.garnolia.interactors.local;

import android.support.annotation.WorkerThread;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;

import de.greenrobot.event.EventBus;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;

import lombok.AllArgsConstructor;
import lombok.Data;
import uk.co.garnolia.garnolia.data.orm.models.payments.Product;
import uk.co.garnolia.garnolia.data.orm.models.payments.ProductFilter;
import uk.co.garnolia.garnolia.data.orm.models.payments.ProductFilterItem;
import uk.co.garnolia.garnolia.data.orm.models.payments.ProductSummary;
import uk.co.garnolia.garnolia.data.orm.models.payments.ProductSummaryItem;
import uk.co.garnolia.garnolia.interactors.common.FetchStateProcess;
import uk.co.garnolia.garnolia.service.ContextService;
import uk.co.garnolia.garnolia.ui.payments.common.utils.PaymentCategories;
import uk.co.garnolia.garnolia.utils.Log;

public class ProductQueryInteractor {
    /**
     * Shared by every query method here; each call opens its own event id before queuing work and
     * closes it inside the Runnable, so overlapping queries are tracked separately.
     */
    public static ProductQueryStateProcess sProductQueryStateProcess = new ProductQueryStateProcess();
    /**
     * 604,800,000 ms; the boundary between the queryForDueShortly and queryForUpcoming windows.
     */
    private static final long SEVEN_DAYS_IN_MILLIS = TimeUnit.DAYS.toMillis(7);

    /**
     * Returns the product ids listed in the most recently created ProductSummary, or an empty list
     * when no summary exists. It runs a database query, so it is only called from Runnables on the
     * database query handler.
     */
    @WorkerThread
    private static List<String> getCurrentIds() throws ContextService.ServiceMissingException, SQLException {

        List<String> ids = new ArrayList<>();

        Dao<ProductSummary, String> paymentsProductSearchDao = ContextService.getPaymentsProductSummaryDao();
        QueryBuilder<ProductSummary, String> paymentsProductSearchStringQueryBuilder = paymentsProductSearchDao.queryBuilder();
        // false means descending, so the newest summary comes first and get(0) picks it.
        paymentsProductSearchStringQueryBuilder.orderBy("dateCreated", false);
        List<ProductSummary> results = paymentsProductSearchStringQueryBuilder.query();
        if (results.size() > 0) {
            ProductSummary search = results.get(0);
            for (ProductSummaryItem item : search.getSearchItems()) {
                ids.add(item.getProduct_id());
            }
        }
        return ids;
    }

    /**
     * Filtered Where already followed by a pending and(), ready for the caller to append its own
     * conditions; with includeAnd true it never returns null.
     */
    private static Where getWhere(QueryBuilder queryBuilder,
                                  List<ProductFilter> filters) {
        return getWhere(true, queryBuilder, filters);
    }

    /**
     * With non-empty filters, returns the Where built by ProductFilter.filterProducts, followed by
     * and() when includeAnd is set so the caller's next clause is ANDed with the filters. With
     * null or empty filters it returns a fresh Where when includeAnd is set, otherwise null, which
     * leaves the builder without a where clause.
     */
    private static Where getWhere(boolean includeAnd, QueryBuilder queryBuilder,
                                  List<ProductFilter> filters) {
        Where where = null;
        if (filters != null && filters.size() > 0) {
            try {
                where = ProductFilter.filterProducts(filters, queryBuilder);
                if(includeAnd) where.and();
            } catch (SQLException e) {
                // The Where from queryBuilder.where() replaces the filter Where and has no pending
                // and(), so the query still runs, but without the filters.
                Log.e(e);
                where = queryBuilder.where();
            }
        } else {
            if(includeAnd) where = queryBuilder.where();
        }
        return where;
    }

    /**
     * Unfiltered variant: every Product whose id belongs to the newest summary, delivered as
     * QueryForAllEvent. Failures are only printed, and no result event is posted for them.
     */
    public static void queryForAll() {

        final int eventId = sProductQueryStateProcess.startFetchingEvent();

        ContextService.getsDatabaseQueryHandler().post(new Runnable() {
            @Override
            public void run() {
                try {
                    EventBus.getDefault().post(new QueryForAllEvent(
                            ContextService.getPaymentsProductDao().queryBuilder().where()
                            .in("id" , getCurrentIds()).query()))
                            ;

                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Placed after the try/catch so the fetch state is closed both on success and on
                // any caught failure; the same order is used in every query below.
                sProductQueryStateProcess.stopFetchingEvent(eventId);
            }
        });
    }

    /**
     * Part-paid products (totalPaid above zero) that match the filters and belong to the newest
     * summary, sorted by dueDateLong in the requested direction.
     */
    public static void queryForPartPaid(
            final boolean ascending,
            final List<ProductFilter> filters) {

        final int eventId = sProductQueryStateProcess.startFetchingEvent();

        ContextService.getsDatabaseQueryHandler().post(new Runnable() {
            @Override
            public void run() {
                try {


                    QueryBuilder<Product, String> queryBuilder = ContextService.getPaymentsProductDao().queryBuilder();
                    // Never null because getWhere adds and() here, so the totalPaid condition on
                    // the next statement completes the pending AND with the filter clauses.
                    Where<Product, String> where = getWhere(queryBuilder, filters);

                    where.gt("totalPaid", 0).and().in("id", getCurrentIds());


                    queryBuilder.orderBy("dueDateLong", ascending);

                    EventBus.getDefault().post(new QueryForPartPaidProductsEvent(queryBuilder.query()))
                    ;


                } catch (Exception e) {
                    Log.e(e);
                }
                sProductQueryStateProcess.stopFetchingEvent(eventId);
            }
        });
    }

    /**
     * Part-paid products in the newest summary whose due date is either unset (0) or later than
     * now, that is, not yet past due.
     */
    public static void queryForPartPaidWhichArentUpcoming(final List<ProductFilter> filters) {

        final int eventId = sProductQueryStateProcess.startFetchingEvent();

        ContextService.getsDatabaseQueryHandler().post(new Runnable() {
            @Override
            public void run() {
                try {

                    QueryBuilder<Product, String> queryBuilder = ContextService.getPaymentsProductDao().queryBuilder();
                    // The and(...) and or(...) calls below take Where arguments, but ORMLite
                    // combines the clauses most recently added to this same Where, so the order in
                    // which the argument expressions run decides the grouping; keep that order
                    // when editing.
                    Where<Product, String> where = getWhere(queryBuilder, filters);

                    where.and(where.gt("totalPaid", 0).and()
                                    .in("id", getCurrentIds())
                            , where.or(
                                    where.eq("dueDateLong", 0),
                                    where.gt("dueDateLong", new Date().getTime())
                            ));


                    EventBus.getDefault().post(new QueryForPartPaidProductsWhichArentUpcomingEvent(queryBuilder.query()))
                    ;


                } catch (Exception e) {
                    Log.e(e);
                }
                sProductQueryStateProcess.stopFetchingEvent(eventId);
            }
        });
    }

    /**
     * Overdue means a due date is set and earlier than now. With now at 1,000, a dueDateLong of
     * 500 is overdue, while 0 is excluded by the ne check even though 0 is below 1,000.
     */
    public static void queryForOverdue(final List<ProductFilter> filters) {
        final int eventId = sProductQueryStateProcess.startFetchingEvent();

        ContextService.getsDatabaseQueryHandler().post(new Runnable() {

            @Override
            public void run() {
                try {

                    QueryBuilder<Product, String> queryBuilder = ContextService.getPaymentsProductDao().queryBuilder();
                    Where<Product, String> where = getWhere(queryBuilder, filters);



                    // Completes the and() left pending by getWhere. The next statement adds the
                    // date clauses, and where.and(...) then joins the two groups in the order they
                    // were added.
                    Where currentIds = where.in("id", getCurrentIds());
                    Where overDue = where.ne("dueDateLong", 0).and().lt("dueDateLong", new Date().getTime());

                    where.and(currentIds, overDue);

                    EventBus.getDefault().post(new QueryForOverdueProductsEvent(queryBuilder.query()))
                    ;

                } catch (Exception e) {
                    Log.e(e);
                }
                sProductQueryStateProcess.stopFetchingEvent(eventId);
            }
        });
    }

    /**
     * Loads every product in the BALANCE category and keeps, in memory, those whose current
     * balance is below the minimum of their balance frequency. For example, a balance of 4 against
     * a minimum of 5 is due, while 5 against 5 is not.
     */
    public static void queryForDueBalances(final List<ProductFilter> filters) {
        final int eventId = sProductQueryStateProcess.startFetchingEvent();

        ContextService.getsDatabaseQueryHandler().post(new Runnable() {

            @Override
            public void run() {
                try {

                    QueryBuilder<Product, String> queryBuilder = ContextService.getPaymentsProductDao().queryBuilder();


                    List<Product> balances = queryBuilder.where()
                            .eq("categoryId", PaymentCategories.BALANCE)
                            .query();

                    List<Product> dueBalances = new ArrayList<>();

                    for(Product balance: balances){
                        // A BALANCE product with no balance frequency makes this line throw; the
                        // catch below logs it and no QueryForDueBalancesEvent is posted for the
                        // call.
                        if(balance.getCurrentBalance() < balance.getBalanceFrequency().getMinimumBalance()) {
                            dueBalances.add(balance);
                        }
                    }

                    EventBus.getDefault().post(new QueryForDueBalancesEvent(dueBalances))
                    ;

                } catch (Exception e) {
                    Log.e(e);
                }
                sProductQueryStateProcess.stopFetchingEvent(eventId);
            }
        });
    }

    /**
     * Unpaid products (totalPaid 0) due within the next seven days, restricted to the filters and
     * the newest summary. Both bounds are strict: with now at 1,000 ms, the due date must be from
     * 1,001 to 604,800,999 ms.
     */
    public static void queryForDueShortly(final List<ProductFilter> filters) {
        final int eventId = sProductQueryStateProcess.startFetchingEvent();

        ContextService.getsDatabaseQueryHandler().post(new Runnable() {

            @Override
            public void run() {
                try {


                    // Captured once so both bounds of the window use the same instant.
                    long currentDate = new Date().getTime();

                    QueryBuilder<Product, String> queryBuilder = ContextService.getPaymentsProductDao().queryBuilder();
                    Where<Product, String> where = getWhere(queryBuilder, filters);

                    where.eq("totalPaid", 0)
                            .and()
                            .gt("dueDateLong", currentDate)
                            .and()
                            .lt("dueDateLong", currentDate + SEVEN_DAYS_IN_MILLIS);
                    where.and().in("id" , getCurrentIds());

                        EventBus.getDefault().post(new QueryForDueShortlyProductsEvent(queryBuilder.query()))
                    ;

                } catch (Exception e) {
                    Log.e(e);
                }
                sProductQueryStateProcess.stopFetchingEvent(eventId);
            }
        });
    }

    /**
     * Unpaid products due strictly after now plus seven days, the range that follows
     * queryForDueShortly's window. With now at 1,000 ms, the due date must exceed 604,801,000.
     */
    public static void queryForUpcoming(final List<ProductFilter> filters) {
        final int eventId = sProductQueryStateProcess.startFetchingEvent();

        ContextService.getsDatabaseQueryHandler().post(new Runnable() {

            @Override
            public void run() {
                try {

                    long currentDate = new Date().getTime();

                    QueryBuilder<Product, String> queryBuilder = ContextService.getPaymentsProductDao().queryBuilder();
                    Where<Product, String> where = getWhere(queryBuilder, filters);

                    where.eq("totalPaid", 0)
                            .and()
                            .gt("dueDateLong", currentDate + SEVEN_DAYS_IN_MILLIS);
                    where.and().in("id" , getCurrentIds());

                    EventBus.getDefault().post(new QueryForUpcomingProductsEvent(queryBuilder.query()))
                    ;

                } catch (Exception e) {
                    Log.e(e);
                }
                sProductQueryStateProcess.stopFetchingEvent(eventId);
            }
        });
    }

    /**
     * Filtered variant of queryForAll: it applies only the filters, with no pending and() and no
     * restriction to the newest summary's ids, and posts QueryForAllProductsEvent. With null or
     * empty filters the builder has no where clause, so every Product row is returned.
     */
    public static void queryForAll(final List<ProductFilter> filters) {
        final int eventId = sProductQueryStateProcess.startFetchingEvent();

        ContextService.getsDatabaseQueryHandler().post(new Runnable() {

            @Override
            public void run() {
                try {

                    QueryBuilder<Product, String> queryBuilder = ContextService.getPaymentsProductDao().queryBuilder();
                    // Applies the filters to the query builder; the returned Where isn't needed here
                    getWhere(false, queryBuilder, filters);

                    EventBus.getDefault().post(new QueryForAllProductsEvent(queryBuilder.query()))
                    ;

                } catch (Exception e) {
                    Log.e(e);
                }
                sProductQueryStateProcess.stopFetchingEvent(eventId);
            }
        });
    }



    /**
     * Products whose ids are both in productIds and in the newest summary. The event also carries
     * the requested productIds, so a subscriber can match the result to its request.
     */
    public static void queryForIds(final List<String> productIds,
                                   final HashMap<String, List<ProductFilterItem>> productFilterItems) {
        final int eventId = sProductQueryStateProcess.startFetchingEvent();

        ContextService.getsDatabaseQueryHandler().post(new Runnable() {

            @Override
            public void run() {
                try {

                    QueryBuilder<Product, String> queryBuilder = ContextService.getPaymentsProductDao().queryBuilder();

                    EventBus.getDefault().post(new QueryForIdsProductEvent(productIds, queryBuilder.where().in("id", productIds)
                            .and().in("id" , getCurrentIds()).query()))
                    ;

                } catch (Exception e) {
                    Log.e(e);
                }
                sProductQueryStateProcess.stopFetchingEvent(eventId);
            }
        });
    }


    /**
     * Looks up one product after first checking that the id belongs to the newest summary. If it
     * does not, an event with a null product is posted without querying the product table.
     */
    public static void queryProductById(final String id, final List<ProductFilter> filters) {
        final int eventId = sProductQueryStateProcess.startFetchingEvent();

        ContextService.getsDatabaseQueryHandler().post(new Runnable() {

            @Override
            public void run() {
                try {

                    //If the id isn't in the currentIDs return null
                    if(!getCurrentIds().contains(id)){
                        EventBus.getDefault().post(new QueryForProductByIdEvent(null));

                    } else {
                        QueryBuilder<Product, String> queryBuilder = ContextService.getPaymentsProductDao().queryBuilder();
                        Where<Product, String> where = getWhere(queryBuilder, filters);


                        where.eq("id", id);


                        // queryForFirst yields null when the filters exclude the product, so
                        // subscribers also receive a null product in that case.
                        EventBus.getDefault().post(new QueryForProductByIdEvent(queryBuilder.queryForFirst()))
                        ;

                    }
                } catch (ContextService.ServiceMissingException e) {
                    Log.e(e);

                } catch (SQLException e) {
                    e.printStackTrace();
                }
                sProductQueryStateProcess.stopFetchingEvent(eventId);
            }
        });
    }

    /**
     * Lombok generates getters, setters, equals, hashCode, toString and a constructor taking the
     * fields in declaration order; the same applies to each event class below.
     */
    @Data
    @AllArgsConstructor
    public static class QueryForAllEvent {
        List<Product> products;
    }

    @Data
    @AllArgsConstructor
    public static class QueryForPartPaidProductsEvent {
        List<Product> products;
    }

    @Data
    @AllArgsConstructor
    public static class QueryForPartPaidProductsWhichArentUpcomingEvent {
        List<Product> products;
    }

    @Data
    @AllArgsConstructor
    public static class QueryForOverdueProductsEvent {
        List<Product> products;
    }

    @Data
    @AllArgsConstructor
    public static class QueryForDueBalancesEvent {
        List<Product> products;
    }

    @Data
    @AllArgsConstructor
    public static class QueryForDueShortlyProductsEvent {
        List<Product> products;
    }

    @Data
    @AllArgsConstructor
    public static class QueryForUpcomingProductsEvent {
        List<Product> products;
    }

    @Data
    @AllArgsConstructor
    public static class QueryForAllProductsEvent {
        List<Product> products;
    }

    /**
     * The generated constructor takes productIds first, then products, matching the field order
     * used in queryForIds.
     */
    @Data
    @AllArgsConstructor
    public static class QueryForIdsProductEvent {
        List<String> productIds;
        List<Product> products;
    }


    @Data
    @AllArgsConstructor
    public static class QueryForProductByIdEvent {
        private Product product;
    }

    /**
     * Connects the shared state process to ProductQueryStateChangeEvent by building one for a
     * given in-progress flag.
     */
    public static class ProductQueryStateProcess extends FetchStateProcess<ProductQueryStateChangeEvent> {
        @Override
        public ProductQueryStateChangeEvent getInstance(boolean state) {
            return new ProductQueryStateChangeEvent(state);
        }
    }

    /**
     * A distinct event type, so subscribers can listen for this interactor's fetch state rather
     * than that of other FetchStateProcess users.
     */
    public static class ProductQueryStateChangeEvent extends FetchStateProcess.FetchStateProcessEvent {
        public ProductQueryStateChangeEvent(boolean inProgress) {
            super(inProgress);
        }
    }
}
