package uk.co.garnolia.garnolia.data.orm.models.payments;

import android.support.annotation.WorkerThread;

import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;

import java.sql.SQLException;
import java.util.List;

import lombok.Data;
import uk.co.garnolia.garnolia.service.ContextService;

/**
 * {@link uk.co.garnolia.garnolia.data.orm.models.payments.Product} option as displayed in the payments section
 * <p/>
 * This model is used to load and store the {@link uk.co.garnolia.garnolia.data.orm.models.payments.ProductOption} information in the ORMLite
 * database store.
 */
@SuppressWarnings({"NullableProblems", "UnusedDeclaration", "FieldCanBeLocal", "WeakerAccess"})
@Data
public class ProductOption {
  // The same column name is written by the product reference below and searched on in
  // removeAllOptionsForProduct, so the two must stay equal.
  private final static String foreignId = "paymentsproduct_id";

  @DatabaseField(generatedId = true) private int id;
  // Reading an option from the database also loads its parent product.
  @DatabaseField(columnName = foreignId, foreign = true, foreignAutoRefresh = true) private Product product;
  @DatabaseField protected String title;
  // Filled by Gson from the "optionValues" JSON field. It has no database column; only
  // createOrUpdate copies it into stored value rows.
  @SerializedName("optionValues") private List<ProductOptionValue> remoteOptionValues;
  // Lazy collection of the stored values. It reads from the database when accessed, not when the
  // option is loaded.
  @ForeignCollectionField(eager = false) private ForeignCollection<ProductOptionValue> localOptionValues;


  /**
   * default constructor
   */
  public ProductOption() { }

  /**
   * ORMLITE function that will create or update the {@link uk.co.garnolia.garnolia.data.orm.models.payments.Product} options in the DAO.
   * This will include the list of {@link uk.co.garnolia.garnolia.data.orm.models.payments.ProductOptionValue}'s
   * while referencing the newly created/updated {@link uk.co.garnolia.garnolia.data.orm.models.payments.Product}
   * to avoid foreign constraint issues.
   *
   * @param paymentsProduct parent {@link uk.co.garnolia.garnolia.data.orm.models.payments.Product}
   *
   * @throws java.sql.SQLException                    this may be thrown if the DAO operations fail
   * @throws ContextService.ServiceMissingException this may be thrown if the DAO service has not started
   */
  @WorkerThread
  public void createOrUpdate(Product paymentsProduct) throws SQLException, ContextService.ServiceMissingException {
    // Set the parent before saving so the foreign column holds this product's id.
    product = paymentsProduct;

    // The option is saved before its values so it has a generated id for them to reference.
    ContextService.getPaymentsOptionsDao().createOrUpdate(this);

    if (remoteOptionValues != null) {
      for (ProductOptionValue optionValue : remoteOptionValues) {
        optionValue.createOrUpdate(this);
      }
      // Reload so the stored value collection includes the rows just written. When the server sent
      // no values, nothing is saved and no reload happens.
      ContextService.getPaymentsOptionsDao().refresh(this);
    }
  }

  /**
   * ORMLITE function that will delete all {@link uk.co.garnolia.garnolia.data.orm.models.payments.ProductOption}s
   * associated with a provided {@link Product} after removing the {@link uk.co.garnolia.garnolia.data.orm.models.payments.ProductOptionValue}s for each {@link uk.co.garnolia.garnolia.data.orm.models.payments.ProductOption}
   *
   * @throws ContextService.ServiceMissingException this may be thrown if the database DAO service has not started
   * @throws java.sql.SQLException                    this may be thrown if the database DAO operations fail
   */
  @WorkerThread
  public static void removeAllOptionsForProduct(Product product) throws ContextService.ServiceMissingException, SQLException {
    List<ProductOption> options = ContextService.getPaymentsOptionsDao().queryBuilder().where().eq(foreignId, product.getId()).query();
    for (ProductOption option : options) {
      // Values are deleted before their options so no value row is left pointing at a removed
      // option.
      ProductOptionValue.removeAllOptionsValuesForOption(option);
    }
    ContextService.getPaymentsOptionsDao().delete(options);
  }

  // Replaces the toString generated by @Data and always returns an empty string.
  @Override public String toString() { return ""; }
}
