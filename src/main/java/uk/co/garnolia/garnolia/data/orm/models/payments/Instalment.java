/*
 * Stores one payment instalment of a product in the local ORMLite database and passes it between
 * Android components as a Parcel. Each row links to its Product through the foreign column;
 * createOrUpdate attaches that product and then upserts the row, and
 * removeAllInstalmentsForProduct deletes every row for one product id. The parcel carries every
 * field except the product, in one fixed order.
 */
package uk.co.garnolia.garnolia.data.orm.models.payments;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.WorkerThread;

import com.j256.ormlite.field.DatabaseField;

import java.sql.SQLException;

import lombok.Data;
import lombok.EqualsAndHashCode;
import uk.co.garnolia.garnolia.service.ContextService;

/**
 * A single payments instalment.
 */
@Data
@EqualsAndHashCode
public class Instalment implements Parcelable {
    /**
     * Column name of the foreign product reference.
     */
    private static final String foreignId = "paymentsproduct_id";

    /**
     * The database assigns this on create, so a new instance holds 0 until it is saved.
     */
    @SuppressWarnings("FieldCanBeLocal")
    @DatabaseField(generatedId = true)
    private int id;

    /**
     * Only the product's id is stored in this column; foreignAutoRefresh loads the full Product
     * when an instalment is read.
     */
    @DatabaseField(columnName = foreignId, foreign = true, foreignAutoRefresh = true)
    private Product product;

    @DatabaseField
    protected float price;

    @DatabaseField
    protected String refundable;

    @DatabaseField
    protected String dueDate;

    @DatabaseField
    protected String reminderDate;

    @DatabaseField
    protected String paid;

    @DatabaseField
    protected String remaining;

    /**
     * The index in the list.
     */
    private int index;

    /**
     * ORMLite needs a no-argument constructor to build rows read from the database.
     */
    public Instalment() {

    }

    /**
     * @param paymentsProduct The payments product to use.
     */
    @WorkerThread
    public void createOrUpdate(Product paymentsProduct) throws ContextService.ServiceMissingException, SQLException {
        // Set before the upsert so the saved row carries this product's id in the foreign column.
        this.product = paymentsProduct;
        ContextService.getPaymentsInstalmentsDao().createOrUpdate(this);
    }

    /**
     * Remove any records for the specified product.
     *
     * @param product The product to remove for.
     * @throws ContextService.ServiceMissingException
     * @throws SQLException
     */
    public static void removeAllInstalmentsForProduct(Product product) throws ContextService.ServiceMissingException, SQLException {
        // Queries all instalments whose foreign column equals the product's id, then deletes that
        // list in one call.
        ContextService.getPaymentsInstalmentsDao()
                .delete(ContextService.getPaymentsInstalmentsDao().queryBuilder().where()
                .eq(foreignId, product.getId()).query());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order here must match the reads in the Parcel constructor.
        dest.writeInt(this.id);
        dest.writeFloat(this.price);
        dest.writeString(this.refundable);
        dest.writeString(this.dueDate);
        dest.writeString(this.reminderDate);
        dest.writeString(this.paid);
        dest.writeString(this.remaining);
        dest.writeInt(this.index);
    }

    protected Instalment(Parcel in) {
        this.id = in.readInt();
        this.price = in.readFloat();
        this.refundable = in.readString();
        this.dueDate = in.readString();
        this.reminderDate = in.readString();
        this.paid = in.readString();
        this.remaining = in.readString();
        this.index = in.readInt();
    }

    /**
     * Android uses this to rebuild instalments and arrays of them from parcels.
     */
    public static final Parcelable.Creator<Instalment> CREATOR = new Parcelable.Creator<Instalment>() {
        public Instalment createFromParcel(Parcel source) {
            return new Instalment(source);
        }

        public Instalment[] newArray(int size) {
            return new Instalment[size];
        }
    };
}
