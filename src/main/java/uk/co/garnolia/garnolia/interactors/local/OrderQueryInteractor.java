/*
 * Queries stored payment orders and delivers each result as an event on the default EventBus
 * rather than as a return value. Orders can be listed by any mix of paid, unpaid and expired
 * status, fetched by id, or matched to a balance product, with lists sorted newest order date
 * first. The id and balance lookups are posted to the database query handler from ContextService,
 * while the status listing is written inside a DatabaseQueryRunnable. Only the balance lookup
 * posts a result when its query fails.
 */
package uk.co.garnolia.garnolia.interactors.local;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;

import de.greenrobot.event.EventBus;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import lombok.Data;
import uk.co.garnolia.garnolia.data.orm.models.payments.Order;
import uk.co.garnolia.garnolia.interactors.common.DatabaseQueryRunnable;
import uk.co.garnolia.garnolia.service.ContextService;
import uk.co.garnolia.garnolia.utils.Log;

public class OrderQueryInteractor {

    public static void queryForAll(final boolean paid, final boolean unpaid, final boolean expired) {
        // The anonymous runnable is only constructed here, with a null argument; whether and where
        // safeRun executes rests with DatabaseQueryRunnable.
        new DatabaseQueryRunnable(null) {
            @Override
            public void safeRun() throws SQLException, ContextService.ServiceMissingException {
                Dao<Order, String> orderDao = ContextService.getPaymentsOrderDao();

                QueryBuilder<Order, String> query = orderDao.queryBuilder();

                // Selecting all three statuses or none both mean no status filter, so every order
                // is returned.
                if ((paid && unpaid && expired) || (!paid && !unpaid && !expired)) {
                    //don't limit by status
                } else {
                    Where<Order, String> status = query.where();

                    boolean bConditionAdded = false;

                    if (paid) {
                        status.eq("statusCode", Order.STATUS_PAID);
                        bConditionAdded = true;
                    }
                    if (unpaid) {
                        // An or goes only between two conditions; unpaid and expired alone build
                        // statusCode equals unpaid or statusCode equals expired.
                        if (bConditionAdded) status.or();
                        status.eq("statusCode", Order.STATUS_UNPAID);
                        bConditionAdded = true;
                    }
                    if (expired) {
                        if (bConditionAdded) status.or();
                        status.eq("statusCode", Order.STATUS_EXPIRED);
                    }
                }

                // False sorts descending, so the most recent order comes first.
                query.orderBy("orderDate", false);

                EventBus.getDefault().post(new QueryForAllByStatusEvent(paid, unpaid, expired, query.query()));
            }
        };
    }

    public static void queryForId(final String id) {
        ContextService.getsDatabaseQueryHandler().post(new Runnable() {
            @Override
            public void run() {
                try {
                    EventBus.getDefault().post(new QueryForOrderByIdEvent(ContextService.getPaymentsOrderDao().queryForId(id)));
                } catch (Exception e) {
                    Log.e(e);
                }
            }
        });
    }

    public static void queryForBalance(final String productId) {
        ContextService.getsDatabaseQueryHandler().post(new Runnable() {
            @Override
            public void run() {
                try {
                    Dao<Order, String> orderDao = ContextService.getPaymentsOrderDao();

                    QueryBuilder<Order, String> query = orderDao.queryBuilder();

                    query.where().eq("balanceProduct", productId);

                    query.orderBy("orderDate", false);

                    EventBus.getDefault().post(new QueryForBalanceEvent(query.query()));
                } catch (Exception e) {
                    Log.e(e);
                    // On failure subscribers still receive a reply, with an empty list.
                    EventBus.getDefault().post(new QueryForBalanceEvent(new ArrayList<Order>()));
                }
            }
        });
    }

    @Data
    public static class QueryForAllByStatusEvent {
        /**
         * The flags are echoed back so a subscriber can tell which status request a list answers.
         */
        boolean paid;
        boolean unpaid;
        boolean expired;
        List<Order> orders;

        public QueryForAllByStatusEvent(boolean paid, boolean unpaid, boolean expired, List<Order> orders) {
            this.paid = paid;
            this.unpaid = unpaid;
            this.expired = expired;
            this.orders = orders;
        }
    }

    @Data
    public static class QueryForOrderByIdEvent {
        Order order;

        public QueryForOrderByIdEvent(Order order) {
            this.order = order;
        }
    }

    @Data
    public static class QueryForBalanceEvent {
        private List<Order> orders;

        public QueryForBalanceEvent(List<Order> orders) {
            this.orders = orders;
        }
    }

}
