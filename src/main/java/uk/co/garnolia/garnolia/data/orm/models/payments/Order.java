/*
 * Stores a payment order fetched as JSON into the local ORMLite table and works out its status.
 * createOrUpdate deletes the order's existing products, then re-saves each incoming product under
 * a generated id. It maps the free-text status and the barcode to a stored statusCode, which
 * isPaid and isExpired read back. It must run off the main thread.
 */
package uk.co.garnolia.garnolia.data.orm.models.payments;

import android.support.annotation.WorkerThread;

import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;

import java.sql.SQLException;
import java.util.List;

import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;
import uk.co.garnolia.garnolia.service.ContextService;
import uk.co.garnolia.garnolia.utils.ActivityUtils;

@Data
@ToString
@Setter
@NoArgsConstructor
public class Order {

    public static final int STATUS_PAID = 0;
    public static final int STATUS_UNPAID = 1;
    public static final int STATUS_EXPIRED = 2;

    @SerializedName("_id")
    @DatabaseField(id = true)
    String id;

    @DatabaseField
    float price;

    /**
     * Not a database column; createOrUpdate parses it into orderDate.
     */
    String orderTs;

    /**
     * Not stored; only the derived statusCode is persisted.
     */
    String status;
    @DatabaseField
    int statusCode;

    @DatabaseField
    String paymentMethod;
    @DatabaseField
    String barcode;
    @DatabaseField
    int paymentCount;
    @DatabaseField
    long orderDate;
    @DatabaseField
    String balanceProduct;
    @SerializedName("products")
    private List<Product> remoteProducts;

    /**
     * Lazily loaded rows of the products saved for this order, as opposed to the JSON list above.
     */
    @ForeignCollectionField(eager = false)
    private ForeignCollection<Product> localProducts;

    @WorkerThread
    public void createOrUpdate() throws ContextService.ServiceMissingException, SQLException {
        Dao<Order, String> dao = ContextService.getPaymentsOrderDao();

        orderDate = ActivityUtils.getDateLong(orderTs);

        boolean refreshNeeded = false;

        // Clears the previous products so that items dropped from the order do not linger.
        Product.deleteAllWhereWithProductOrder(id);


        if (remoteProducts != null) {
            int i = 0;
            for (Product remoteProduct : remoteProducts) {
                // Ids are the prefix, the order id and the index, e.g. order "abc" gives
                // "Order_GeneratedID_abc0" and "Order_GeneratedID_abc1".
                remoteProduct.setId("Order_GeneratedID_" + id + i++);
                remoteProduct.setOrder(this);
                remoteProduct.createOrUpdate();
            }
            refreshNeeded = true;
            paymentCount = remoteProducts.size();
        }

        // Any case of "paid" counts as paid; otherwise a missing barcode means expired, else
        // unpaid.
        if(this.status.equalsIgnoreCase("paid")) statusCode = STATUS_PAID;
        else {
            if (barcode == null) statusCode = STATUS_EXPIRED;
            else statusCode = STATUS_UNPAID;
        }

        dao.createOrUpdate(this);
        // Reloads this object from the database only when products were just written.
        if (refreshNeeded) dao.refresh(this);
    }

    public boolean isPaid() {
        return statusCode == Order.STATUS_PAID;
    }

    public boolean isExpired() {
        return statusCode == Order.STATUS_EXPIRED;
    }
}
