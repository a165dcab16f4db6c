/*
 * Models a payments product for Gson, ORMLite and Parcelable. createOrUpdate stores the product
 * itself, turns the string dates into long columns, then replaces the stored options, children and
 * instalments with any lists the server sent. The list getters fill transient caches on first use
 * from the lazy foreign collections, or from the server lists when the object was not loaded from
 * the database. A parcel carries those caches, so a product rebuilt from a parcel answers the
 * getters without a database.
 */
package uk.co.garnolia.garnolia.data.orm.models.payments;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.WorkerThread;

import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.ToString;
import uk.co.garnolia.garnolia.data.orm.models.HasAttachedSchoolImageObject;
import uk.co.garnolia.garnolia.service.ContextService;
import uk.co.garnolia.garnolia.utils.ActivityUtils;

/**
 * A payments product (shop item, payment request or balance), or a product line of an {@link Order}.
 * <p/>
 * Its options, children and instalments come from the server as lists and are stored in their own tables;
 * the list getters read them from the database when loaded from it, or from the server's lists otherwise.
 * Equality and toString use the id only: the children refer back to the product.
 */
@Data
@EqualsAndHashCode(callSuper = false, of = "id")
@ToString(of = {"id", "name"})
@NoArgsConstructor
public class Product extends HasAttachedSchoolImageObject implements Parcelable {

    // This column name is shared by the foreign key to Order and by the query in
    // deleteAllWhereWithProductOrder.
    public static final String orderForeignId = "order_id";

    // The server's _id is used directly as the string primary key, so createOrUpdate with the same
    // id updates the existing row.
    @SerializedName("_id")
    @DatabaseField(id = true)
    String id;

    @DatabaseField
    String name;

    @DatabaseField
    String description;

    /**
     * The category name.
     */
    @DatabaseField
    String category;

    @DatabaseField
    int categoryId;

    /**
     * The organisation id, matched by the "organisations" filters.
     */
    @DatabaseField
    String school;

    @DatabaseField
    String schoolName;

    @DatabaseField
    String schoolLogo;

    @DatabaseField
    float price;

    @DatabaseField
    int stock;

    @DatabaseField
    boolean stockEnabled;

    @DatabaseField
    boolean waitingList;

    @DatabaseField
    int limitPerChild;

    @DatabaseField
    float totalPaid;

    @DatabaseField
    boolean giftAid;

    @DatabaseField
    boolean consentRequired;

    @DatabaseField
    String linkedToBalance;

    @DatabaseField
    float currentBalance;

    @DatabaseField
    String lastUpdated;

    /**
     * Order lines only.
     */
    @DatabaseField
    int quantity;
    @DatabaseField
    String selectedOptionString;
    @DatabaseField
    float totalPaidForThisOrder;

    // These raw date strings from the server are not columns. createOrUpdate converts any non-null
    // ones into the matching long fields, and only those long values are stored and parcelled.
    String dueDate;
    String latestDueDate;
    String purchaseWindowEndDate;
    String eventStartDate;
    String eventEndDate;

    // Each long keeps its previous value, 0 by default, when its string is null at the time of
    // saving.
    @DatabaseField
    long dueDateLong;
    @DatabaseField
    long latestDueDateLong;
    @DatabaseField
    long purchaseWindowEndDateLong;
    @DatabaseField
    long eventStartDateLong;
    @DatabaseField
    long eventEndDateLong;

    // This is set for order lines only. It is loaded with the product because of
    // foreignAutoRefresh.
    @DatabaseField(columnName = orderForeignId, foreign = true, foreignAutoRefresh = true)
    private Order order;

    // Each related list comes in two forms. The remote list is what Gson fills from the JSON key,
    // and the local collection is what ORMLite fills lazily when the product is read from its
    // table.
    @SerializedName("options")
    private List<ProductOption> remoteOptions;
    @ForeignCollectionField(eager = false)
    private ForeignCollection<ProductOption> localOptions;

    @SerializedName("children")
    private List<ProductChildren> remoteChildren;
    @ForeignCollectionField(eager = false)
    private ForeignCollection<ProductChildren> localChildren;

    @SerializedName("instalments")
    private List<Instalment> remoteInstalments;
    @ForeignCollectionField(eager = false)
    private ForeignCollection<Instalment> localInstalments;

    // There is no remote counterpart, so basket items only ever come from the database.
    @ForeignCollectionField(eager = false)
    private ForeignCollection<BasketItem> localBasketItems;

    // Filled on first use, or from a parcel.
    private transient List<BasketItem> basketList;
    private transient List<ProductOptionValue> optionValueList;
    private transient List<ProductChildren> childList;
    private transient List<Instalment> instalmentList;

    // The logo is taken from the product's own schoolLogo string.
    @Override
    public String getLogoUrl() {
        return schoolLogo;
    }

    // The count is read from ContextService by product id rather than from this object's fields.
    public int getQuantityInCart() {
        return ContextService.getProductsInCart(id);
    }

    // The count comes from the instalment list, which fills the cache and renumbers the indexes on
    // first call.
    public int getInstallmentCount() {
        return getInstalmentList().size();
    }

    // Builds a label from the child names. For two children A and B the result is "For: A, B";
    // with no children it is an empty string.
    public String getChildListString() {
        StringBuilder names = new StringBuilder();
        for (ProductChildren child : getChildList()) {
            names.append(names.length() == 0 ? "For: " : ", ").append(child.getName());
        }
        return names.toString();
    }

    // Passing null as the remote side means a product not loaded from the database gets an empty
    // list, unless a parcel already filled the cache.
    public List<BasketItem> getBasketList() {
        if (basketList == null) basketList = listOf(localBasketItems, null);
        return basketList;
    }

    public List<ProductChildren> getChildList() {
        if (childList == null) childList = listOf(localChildren, remoteChildren);
        return childList;
    }

    // Flattens the values of every option into one list, taking each option's local values in
    // preference to its remote ones.
    public List<ProductOptionValue> getOptionValueList() {
        if (optionValueList == null) {
            optionValueList = new ArrayList<>();
            for (ProductOption option : listOf(localOptions, remoteOptions)) {
                optionValueList.addAll(listOf(option.getLocalOptionValues(), option.getRemoteOptionValues()));
            }
        }
        return optionValueList;
    }

    // Each instalment's index is set to its position in the list. For three instalments the
    // indexes are 0, 1 and 2, set once when the cache is first filled.
    public List<Instalment> getInstalmentList() {
        if (instalmentList == null) {
            instalmentList = listOf(localInstalments, remoteInstalments);
            for (int i = 0; i < instalmentList.size(); i++) {
                instalmentList.get(i).setIndex(i);
            }
        }
        return instalmentList;
    }

    // Prefers the local collection whenever it is non-null, even if it is empty, and uses the
    // remote list only when local is null. The result is always a new ArrayList, never null.
    private static <T> List<T> listOf(Collection<T> local, Collection<T> remote) {
        List<T> list = new ArrayList<>();
        if (local != null) list.addAll(local);
        else if (remote != null) list.addAll(remote);
        return list;
    }

    /**
     * @return the latest stored reminder frequency of this balance product, or null.
     */
    @WorkerThread
    public BalanceFrequency getBalanceFrequency() throws ContextService.ServiceMissingException, SQLException {
        return ContextService.getBalanceReminderFrequencyDao().queryBuilder()
                .orderBy("id", false).where().eq(BalanceFrequency.foreignId, id).queryForFirst();
    }

    @Override
    @WorkerThread
    public void createOrUpdate() throws ContextService.ServiceMissingException, SQLException {
        // Runs on a worker thread.
        Dao<Product, String> dao = ContextService.getPaymentsProductDao();

        // The parent's createOrUpdate runs before anything else here.
        super.createOrUpdate();

        if (dueDate != null) dueDateLong = ActivityUtils.getDateLong(dueDate);
        if (latestDueDate != null) latestDueDateLong = ActivityUtils.getDateLong(latestDueDate);
        if (purchaseWindowEndDate != null) purchaseWindowEndDateLong = ActivityUtils.getDateLong(purchaseWindowEndDate);
        if (eventStartDate != null) eventStartDateLong = ActivityUtils.getDateLong(eventStartDate);
        if (eventEndDate != null) eventEndDateLong = ActivityUtils.getDateLong(eventEndDate);

        // The product row must exist before its options, children and instalments are written,
        // since they refer back to it.
        dao.createOrUpdate(this);

        // A non-null list replaces every stored row of that kind, so an empty list clears them. A
        // null list, for example a product saved again without that key, leaves the stored rows
        // untouched.
        if (remoteOptions != null) {
            ProductOption.removeAllOptionsForProduct(this);
            for (ProductOption option : remoteOptions) {
                option.createOrUpdate(this);
            }
        }
        if (remoteChildren != null) {
            ProductChildren.removeAllFromProduct(this);
            for (ProductChildren child : remoteChildren) {
                child.createOrUpdate(this);
            }
        }
        if (remoteInstalments != null) {
            Instalment.removeAllInstalmentsForProduct(this);
            for (Instalment instalment : remoteInstalments) {
                instalment.createOrUpdate(this);
            }
        }

        // Re-reads the row so the foreign collections reflect the rows just written. Caches
        // already filled by earlier getter calls are not reset by this.
        dao.refresh(this);
    }

    // Runs on a worker thread. Writes only this row's columns: unlike createOrUpdate it does not
    // convert the date strings, call the parent's createOrUpdate or touch the child tables.
    @WorkerThread
    public void update() throws ContextService.ServiceMissingException, SQLException {
        ContextService.getPaymentsProductDao().update(this);
    }

    // Runs on a worker thread. Removes only the Product rows whose order column equals orderId.
    // Their child tables are not cleared here.
    @WorkerThread
    public static void deleteAllWhereWithProductOrder(String orderId) throws ContextService.ServiceMissingException, SQLException {
        Dao<Product, String> dao = ContextService.getPaymentsProductDao();

        dao.delete(dao.queryBuilder().where().eq(orderForeignId, orderId).query());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    // The list getters are called here, so their caches are filled, possibly from the database,
    // before writing. The foreign collections, the order and the raw date strings are not
    // parcelled.
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.id);
        dest.writeString(this.name);
        dest.writeString(this.description);
        dest.writeString(this.category);
        dest.writeInt(this.categoryId);
        dest.writeString(this.school);
        dest.writeString(this.schoolName);
        dest.writeString(this.schoolLogo);
        dest.writeFloat(this.price);
        dest.writeInt(this.stock);
        dest.writeByte(stockEnabled ? (byte) 1 : (byte) 0);
        dest.writeByte(waitingList ? (byte) 1 : (byte) 0);
        dest.writeInt(this.limitPerChild);
        dest.writeFloat(this.totalPaid);
        dest.writeByte(giftAid ? (byte) 1 : (byte) 0);
        dest.writeByte(consentRequired ? (byte) 1 : (byte) 0);
        dest.writeString(this.linkedToBalance);
        dest.writeFloat(this.currentBalance);
        dest.writeString(this.lastUpdated);
        dest.writeInt(this.quantity);
        dest.writeString(this.selectedOptionString);
        dest.writeFloat(this.totalPaidForThisOrder);
        dest.writeLong(this.dueDateLong);
        dest.writeLong(this.latestDueDateLong);
        dest.writeLong(this.purchaseWindowEndDateLong);
        dest.writeLong(this.eventStartDateLong);
        dest.writeLong(this.eventEndDateLong);
        dest.writeTypedList(getBasketList());
        dest.writeTypedList(getOptionValueList());
        dest.writeTypedList(getChildList());
        dest.writeTypedList(getInstalmentList());
    }

    // Reads in exactly the order writeToParcel wrote. Filling the four caches directly means the
    // getters never fall back to the foreign collections, which are null on a parcelled copy.
    protected Product(Parcel in) {
        this.id = in.readString();
        this.name = in.readString();
        this.description = in.readString();
        this.category = in.readString();
        this.categoryId = in.readInt();
        this.school = in.readString();
        this.schoolName = in.readString();
        this.schoolLogo = in.readString();
        this.price = in.readFloat();
        this.stock = in.readInt();
        this.stockEnabled = in.readByte() != 0;
        this.waitingList = in.readByte() != 0;
        this.limitPerChild = in.readInt();
        this.totalPaid = in.readFloat();
        this.giftAid = in.readByte() != 0;
        this.consentRequired = in.readByte() != 0;
        this.linkedToBalance = in.readString();
        this.currentBalance = in.readFloat();
        this.lastUpdated = in.readString();
        this.quantity = in.readInt();
        this.selectedOptionString = in.readString();
        this.totalPaidForThisOrder = in.readFloat();
        this.dueDateLong = in.readLong();
        this.latestDueDateLong = in.readLong();
        this.purchaseWindowEndDateLong = in.readLong();
        this.eventStartDateLong = in.readLong();
        this.eventEndDateLong = in.readLong();
        this.basketList = in.createTypedArrayList(BasketItem.CREATOR);
        this.optionValueList = in.createTypedArrayList(ProductOptionValue.CREATOR);
        this.childList = in.createTypedArrayList(ProductChildren.CREATOR);
        this.instalmentList = in.createTypedArrayList(Instalment.CREATOR);
    }

    public static final Parcelable.Creator<Product> CREATOR = new Parcelable.Creator<Product>() {
        public Product createFromParcel(Parcel source) {
            return new Product(source);
        }

        public Product[] newArray(int size) {
            return new Product[size];
        }
    };
}
