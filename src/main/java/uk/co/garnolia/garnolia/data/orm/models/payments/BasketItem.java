package uk.co.garnolia.garnolia.data.orm.models.payments;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.WorkerThread;

import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DatabaseField;

import de.greenrobot.event.EventBus;

import java.sql.SQLException;

import lombok.Data;
import lombok.EqualsAndHashCode;
import uk.co.garnolia.garnolia.R;
import uk.co.garnolia.garnolia.interactors.common.DatabaseQueryRunnable;
import uk.co.garnolia.garnolia.interactors.server.ProductsInteractor;
import uk.co.garnolia.garnolia.service.ContextService;
import uk.co.garnolia.garnolia.utils.Log;

/**
 * Basket item model.
 */
@Data
@EqualsAndHashCode
public class BasketItem implements Parcelable {
    /**
     * Column name of the foreign product reference.
     */
    public static final String foreignId = "product_id";

    /**
     * The basket item id.
     */
    @DatabaseField(id = true)
    @SerializedName("_id")
    String id;

    /**
     * The name of the payments product.
     */
    @DatabaseField
    String name;

    /**
     * The payments product id.
     */
    @DatabaseField
    String productId;

    /**
     * The current quantity of the payments product in the cart.
     */
    @DatabaseField
    int quantityInCart;

    /**
     * The price of the payments product.
     */
    @DatabaseField
    float price;

    /**
     * The price of each payments product.
     */
    @DatabaseField
    float priceEach;

    /**
     * The school id its is for.
     */
    @DatabaseField
    String schoolId;

    /**
     * The school name it is for.
     */
    @DatabaseField
    String schoolName;

    /**
     * The student id it is for.
     */
    @DatabaseField
    String studentId;

    /**
     * The student name it is for.
     */
    @DatabaseField
    String studentName;

    /**
     * The category it is for.
     */
    @DatabaseField
    int categoryId;

    /**
     * The status.
     */
    @DatabaseField
    String status;

    /**
     * The selected option ID, if any, for this item.
     */
    @DatabaseField
    String selectedOptionId;

    /**
     * The selected option name, if any, for this item.
     */
    @DatabaseField
    String selectedOptionName;

    /**
     * The limit that the server has set for this product, per child.
     */
    @DatabaseField
    int limitPerChild = 0;

    /**
     * The current stock level for this product according to the server.
     */
    @DatabaseField
    int stock = 0;

    /**
     * Stored as a foreign key in the "product_id" column and refreshed from the product table on
     * load. It is not written to the parcel, so an item rebuilt from a Parcel has a null product.
     */
    @DatabaseField(columnName = foreignId, foreign = true, foreignAutoRefresh = true)
    private Product product;

    public BasketItem() {

    }

    /**
     * Create or update the product in the cart.
     *
     * @throws ContextService.ServiceMissingException
     */
    @WorkerThread
    public void createOrUpdate() throws ContextService.ServiceMissingException, SQLException {
        // Uses the locally stored product when there is one. Otherwise the product is fetched from
        // the server before the item is saved.
        Product product = ContextService.getPaymentsProductDao().queryForId(productId);

        if (null != product) {
            saveWithProduct(product);
        } else {
            // Listener for the server fetch. Events for other product ids are ignored, and the
            // listener stays registered until an event for this productId arrives.
            Object eventReceiver = new Object() {
                @SuppressWarnings("unused")
                public void onEvent(ProductsInteractor.FetchProductFromServerErrorEvent event) {
                    // On a fetch error the listener is only removed. The item is not saved.
                    if (event.getProductId().equals(productId)) {
                        // Unregister listener
                        EventBus.getDefault().unregister(this);
                    }
                }

                @SuppressWarnings("unused")
                public void onEvent(ProductsInteractor.FetchProductFromServerSuccessEvent event) {
                    if (event.getProduct().getId().equals(productId)) {
                        // It was ours.
                        new DatabaseQueryRunnable(null) {
                            @Override
                            public void safeRun() throws SQLException, ContextService.ServiceMissingException {
                                saveWithProduct(event.getProduct());
                            }
                        };
                        // Unregister listener
                        EventBus.getDefault().unregister(this);
                    }
                }
            };

            // Registered before the fetch starts, so a result posted straight away is not missed.
            EventBus.getDefault().register(eventReceiver);

            ProductsInteractor.fetchProductFromServer(productId);
        }
    }

    /**
     * @param product The product to use.
     */
    @WorkerThread
    private void saveWithProduct(Product product) throws ContextService.ServiceMissingException, SQLException {
        // Copy the product's limit and stock onto this item.
        this.limitPerChild = product.getLimitPerChild();
        // Limit and stock are copied from the product before saving, so the stored row reflects
        // the product's values at save time.
        this.stock = product.getStock();

        this.product = product;

        // The row is keyed on id (id = true), so saving an existing id updates it instead of
        // adding a row.
        ContextService.getPaymentsBasketItemDao().createOrUpdate(this);
    }

    /**
     * Create the description for THIS object.
     *
     * @param productName The name of the product.
     */
    public String getBasketDescription(String productName) {
        // The option name is only used when an option id is set. A name stored without an id is
        // ignored.
        return getBasketDescription(productName, getSelectedOptionId() != null ? getSelectedOptionName() : null, studentName);
    }


    /**
     * Picks one of four templates depending on whether productName and optionName are null.
     * Arguments go in the order product, student, option. studentName is passed as given, even
     * when it is null.
     */
    public static String getBasketDescription(String productName, String optionName, String studentName) {
        String s;

        // Fall back to an empty description if the context service is missing.
        try {
            Context context = ContextService.getInstance();

            if (null == productName) {
                if (null != optionName) {
                    String template = context.getResources().getString(R.string.forStudentSWithOptionS);
                    s = String.format(template, studentName, optionName);
                }
                else {
                    String template = context.getResources().getString(R.string.forStudentS);
                    s = String.format(template, studentName);
                }
            }
            else {
                if (null != optionName) {
                    String template = context.getResources().getString(R.string.SforStudentSWithOptionS);
                    s = String.format(template, productName, studentName, optionName);
                }
                else {
                    String template = context.getResources().getString(R.string.SforStudentS);
                    s = String.format(template, productName, studentName);
                }
            }
        } catch (ContextService.ServiceMissingException e) {
            // A missing context service is logged and gives an empty description rather than an
            // exception.
            Log.e(e);
            s = "";
        }

        return s;
    }

    public static void clearTable() {
        ContextService.clearTable(BasketItem.class);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The field order here must match the Parcel constructor exactly. Adding a field means
        // adding it in the same position in both places.
        dest.writeString(this.id);
        dest.writeString(this.name);
        dest.writeString(this.productId);
        dest.writeInt(this.quantityInCart);
        dest.writeFloat(this.price);
        dest.writeFloat(this.priceEach);
        dest.writeString(this.schoolId);
        dest.writeString(this.schoolName);
        dest.writeString(this.studentId);
        dest.writeString(this.studentName);
        dest.writeInt(this.categoryId);
        dest.writeString(this.status);
        dest.writeString(this.selectedOptionId);
        dest.writeString(this.selectedOptionName);
        dest.writeInt(this.limitPerChild);
        dest.writeInt(this.stock);
    }

    /**
     * Reads fields in the same order writeToParcel writes them.
     */
    protected BasketItem(Parcel in) {
        this.id = in.readString();
        this.name = in.readString();
        this.productId = in.readString();
        this.quantityInCart = in.readInt();
        this.price = in.readFloat();
        this.priceEach = in.readFloat();
        this.schoolId = in.readString();
        this.schoolName = in.readString();
        this.studentId = in.readString();
        this.studentName = in.readString();
        this.categoryId = in.readInt();
        this.status = in.readString();
        this.selectedOptionId = in.readString();
        this.selectedOptionName = in.readString();
        this.limitPerChild = in.readInt();
        this.stock = in.readInt();
    }

    public static final Parcelable.Creator<BasketItem> CREATOR = new Parcelable.Creator<BasketItem>() {
        public BasketItem createFromParcel(Parcel source) {
            return new BasketItem(source);
        }

        public BasketItem[] newArray(int size) {
            return new BasketItem[size];
        }
    };
}
