/*
 * Runs balance lookups as Runnables posted to the database query handler and delivers the results
 * as event objects on the default EventBus, not as return values. Each event carries the requested
 * balance id, so subscribers can match a reply to its request. When the lookup throws, an event is
 * still posted, with a null frequency or an empty transaction list.
 */
package uk.co.garnolia.garnolia.interactors.local;

import de.greenrobot.event.EventBus;

import java.util.Collections;
import java.util.List;

import lombok.Data;
import uk.co.garnolia.garnolia.data.orm.models.payments.BalanceFrequency;
import uk.co.garnolia.garnolia.data.orm.models.payments.BalanceTransaction;
import uk.co.garnolia.garnolia.service.ContextService;

public class BalanceQueryInteractor {
    @Data
    public static class QueryForBalanceFrequencyByIdEvent {
        String balanceId;
        BalanceFrequency frequency;

        public QueryForBalanceFrequencyByIdEvent(String balanceId, BalanceFrequency frequency) {
            this.balanceId = balanceId;
            this.frequency = frequency;
        }
    }

    public static void queryForBalanceFrequency(final String balanceId) {
        ContextService.getsDatabaseQueryHandler().post(new Runnable() {
            @Override
            public void run() {
                try {
                    // Takes the first product linked to this balance. If none matches,
                    // queryForFirst yields null and the getBalanceFrequency call throws, which the
                    // catch turns into a null-frequency event.
                    BalanceFrequency balanceFrequency = ContextService.getPaymentsProductDao().queryBuilder().where().eq("linkedToBalance", balanceId).queryForFirst().getBalanceFrequency();
                    EventBus.getDefault().post(new QueryForBalanceFrequencyByIdEvent(balanceId, balanceFrequency));
                } catch (Exception e) {
                    EventBus.getDefault().post(new QueryForBalanceFrequencyByIdEvent(balanceId, null));
                }
            }
        });
    }

    public static void queryForBalanceTransactions(final String balanceId) {
        ContextService.getsDatabaseQueryHandler().post(new Runnable() {
            @Override
            public void run() {
                try {
                    // Using in with a single value matches the same rows as eq would: every
                    // transaction whose balanceId column equals the given id.
                    QueryForBalanceTransactionsByIdEvent eventToPost = new QueryForBalanceTransactionsByIdEvent(
                        balanceId,
                        ContextService.getBalanceTransactionDao().queryBuilder().where().in("balanceId", balanceId).query()
                    );
                    EventBus.getDefault().post(eventToPost);
                } catch (Exception e) {
                    // Collections.emptyList is immutable, so subscribers must not add to the list
                    // carried by this failure event.
                    EventBus.getDefault().post(new QueryForBalanceTransactionsByIdEvent(balanceId, Collections.<BalanceTransaction>emptyList()));
                }
            }
        });
    }

    @Data
    public static class QueryForBalanceTransactionsByIdEvent {
        String balanceId;
        List<BalanceTransaction> transactions;

        public QueryForBalanceTransactionsByIdEvent(String balanceId, List<BalanceTransaction> transactions) {
            this.balanceId = balanceId;
            this.transactions = transactions;
        }
    }
}
