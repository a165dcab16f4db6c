package uk.co.garnolia.garnolia.data.orm.models.payments;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.WorkerThread;

import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DatabaseField;

import java.sql.SQLException;
import java.util.List;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import uk.co.garnolia.garnolia.service.ContextService;
import uk.co.garnolia.garnolia.ui.payments.common.adapter.RadioListAdapter;

/**
 * {@link uk.co.garnolia.garnolia.data.orm.models.payments.Product} option value as displayed in the payments section
 * <p/>
 * This model is used to load and store the {@link uk.co.garnolia.garnolia.data.orm.models.payments.ProductOptionValue} information in the ORMLite
 * database store.
 */
@SuppressWarnings({"NullableProblems", "UnusedDeclaration", "FieldCanBeLocal"})
@EqualsAndHashCode(exclude = "options")
@ToString
@Setter
public class ProductOptionValue implements Parcelable, RadioListAdapter.IdAccessible {
  // Despite its name, this column holds the parent option's id, not a product's. The query in
  // removeAllOptionsValuesForOption must use the same name.
  private final static String foreignId = "paymentsproduct_id";
  // The server's "_id" is the primary key, so saving a value with a known id replaces that row
  // instead of adding a new one.
  @DatabaseField(id = true)
  @SerializedName("_id")
  @Getter
  protected String id;

  // Left out of equals and hashCode, so two values that differ only in their parent option compare
  // equal.
  @DatabaseField(columnName = foreignId, foreign = true, foreignAutoRefresh = true)
  @Getter
  private ProductOption options;

  @DatabaseField @Getter protected String name;
  @DatabaseField @Getter protected int stock;
  @DatabaseField @Getter protected float price;
  @DatabaseField @Getter protected boolean selected;

  /**
   * default constructor
   */
  public ProductOptionValue() { }

  /**
   * ORMLITE function that will create or update the {@link uk.co.garnolia.garnolia.data.orm.models.payments.Product} option values in the DAO.
   * while referencing the newly created/updated {@link uk.co.garnolia.garnolia.data.orm.models.payments.ProductOption} to avoid foreign constraint issues.
   *
   * @param paymentsOptions parent {@link uk.co.garnolia.garnolia.data.orm.models.payments.ProductOption} (optionsValues)
   *
   * @throws ContextService.ServiceMissingException this may be thrown if the DAO service has not started
   * @throws java.sql.SQLException                    this will be thrown if the DAO operations fail
   */
  @WorkerThread
  public void createOrUpdate(ProductOption paymentsOptions) throws ContextService.ServiceMissingException, SQLException {
    // Set the parent before saving so the foreign column holds the option's generated id.
    options = paymentsOptions;

    ContextService.getPaymentsOptionValuesDao().createOrUpdate(this);
  }

  /**
   * ORMLITE function that will delete all {@link uk.co.garnolia.garnolia.data.orm.models.payments.ProductOptionValue}s
   * associated with the provided {@link uk.co.garnolia.garnolia.data.orm.models.payments.ProductOption}
   *
   * @param option parent {@link uk.co.garnolia.garnolia.data.orm.models.payments.ProductOption} (options)
   *
   * @throws ContextService.ServiceMissingException this may be thrown if the DAO has not started
   * @throws java.sql.SQLException                    this may be thrown if any DAO operations fail
   */
  @WorkerThread
  public static void removeAllOptionsValuesForOption(ProductOption option) throws ContextService.ServiceMissingException, SQLException {
    // Matches on the option's generated id, so the option must already have been saved.
    List<ProductOptionValue> optionValues = ContextService.getPaymentsOptionValuesDao().queryBuilder().where().eq(foreignId, option.getId()).query();

    ContextService.getPaymentsOptionValuesDao().delete(optionValues);
  }

  @Override
  public int describeContents() {
    // No file descriptors are written to the parcel.
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    // Write order must match the read order in the Parcel constructor. The parent option is not
    // parcelled, so a value read back has a null options field.
    dest.writeString(this.id);
    dest.writeString(this.name);
    dest.writeInt(this.stock);
    dest.writeFloat(this.price);
    // The boolean is written as 1 or 0, and any non-zero byte is read back as true.
    dest.writeByte(selected ? (byte) 1 : (byte) 0);
  }

  // Reads fields in exactly the order writeToParcel wrote them.
  protected ProductOptionValue(Parcel in) {
    this.id = in.readString();
    this.name = in.readString();
    this.stock = in.readInt();
    this.price = in.readFloat();
    this.selected = in.readByte() != 0;
  }

  // Parcelable requires this static CREATOR field to rebuild instances.
  public static final Parcelable.Creator<ProductOptionValue> CREATOR = new Parcelable.Creator<ProductOptionValue>() {
    @Override
    public ProductOptionValue createFromParcel(Parcel source) {
      return new ProductOptionValue(source);
    }

    @Override
    public ProductOptionValue[] newArray(int size) {
      return new ProductOptionValue[size];
    }
  };
}
