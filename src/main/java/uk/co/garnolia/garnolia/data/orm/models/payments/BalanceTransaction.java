/*
 * Records one balance transaction as an ORMLite row with a generated id, saved through a shared
 * DAO from ContextService.
 */
package uk.co.garnolia.garnolia.data.orm.models.payments;

import android.support.annotation.WorkerThread;

import com.j256.ormlite.field.DatabaseField;

import lombok.Data;
import uk.co.garnolia.garnolia.service.ContextService;
import uk.co.garnolia.garnolia.utils.Log;

@Data
public class BalanceTransaction {
    @DatabaseField(generatedId = true)
    private int id;

    @DatabaseField
    private String balanceId;

    @DatabaseField
    private String date;

    @DatabaseField
    private int type;

    @DatabaseField
    private float amount;

    @DatabaseField
    private String productName;

    @DatabaseField
    private float balance;

    /**
     * Must run off the main thread; any exception, including a missing service, is logged and
     * dropped, so a failed save is silent to the caller.
     */
    @WorkerThread
    public void createOrUpdate(){
        try {
            ContextService.getBalanceTransactionDao().createOrUpdate(this);
        } catch (Exception e) {
            Log.e(e);
        }
    }
}
