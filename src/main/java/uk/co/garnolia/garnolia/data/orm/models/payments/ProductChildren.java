/*
 * Stores one child option of a payments product as a row linked to that product by the
 * "paymentsproduct_id" column. It can be passed between Android components as a Parcelable,
 * carrying only the remote id, local id and name. The linked product is not included in the
 * parcel. It exposes the remote id to a radio-list adapter.
 */
package uk.co.garnolia.garnolia.data.orm.models.payments;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.WorkerThread;

import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;

import java.sql.SQLException;

import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;
import uk.co.garnolia.garnolia.service.ContextService;
import uk.co.garnolia.garnolia.ui.payments.common.adapter.RadioListAdapter;

@Data
@ToString
@Setter
@NoArgsConstructor
public class ProductChildren implements Parcelable, RadioListAdapter.IdAccessible {

    /**
     * Shared by the field mapping and the delete query, so both name the same column.
     */
    private static final String foreignId = "paymentsproduct_id";

    @DatabaseField(columnName = foreignId, foreign = true, foreignAutoRefresh = true)
    private Product product;

    @SerializedName("id")
    @DatabaseField
    protected String remoteId;

    /**
     * Assigned by the database on insert; the remote id is kept separately.
     */
    @DatabaseField(generatedId = true)
    protected int localId;

    @DatabaseField
    protected String name;

    @WorkerThread
    public void createOrUpdate(Product product) throws ContextService.ServiceMissingException, SQLException {
        // Must be set before saving so the row's foreign column holds this product's id.
        this.product = product;

        Dao<ProductChildren, Integer> dao = ContextService.getPaymentsChildrenDao();
        dao.createOrUpdate(this);
    }


    @WorkerThread
    public static void removeAllFromProduct(Product product) throws ContextService.ServiceMissingException, SQLException {
        Dao<ProductChildren, Integer> dao = ContextService.getPaymentsChildrenDao();

        // Deletes every child whose foreign column equals the product's id.
        dao.delete(dao.queryBuilder().where().eq(foreignId, product.getId()).query());
    }


    /**
     * Reads fields in the same order writeToParcel writes them: remoteId, localId, name.
     */
    protected ProductChildren(Parcel in) {
        remoteId = in.readString();
        localId = in.readInt();
        name = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(remoteId);
        dest.writeInt(localId);
        dest.writeString(name);
    }

    @SuppressWarnings("unused")
    public static final Creator<ProductChildren> CREATOR = new Creator<ProductChildren>() {
        @Override
        public ProductChildren createFromParcel(Parcel in) {
            return new ProductChildren(in);
        }

        @Override
        public ProductChildren[] newArray(int size) {
            return new ProductChildren[size];
        }
    };

    @Override
    public String getId() {
        return remoteId;
    }
}
