package uk.co.garnolia.garnolia.data.orm.models.payments;

import android.support.annotation.WorkerThread;

import com.j256.ormlite.field.DatabaseField;

import java.sql.SQLException;

import lombok.Data;
import uk.co.garnolia.garnolia.service.ContextService;
import uk.co.garnolia.garnolia.utils.Log;

/**
 * Item of the most recent product search summary, referring to one product that has been found.
 * <p/>
 * This model is used to load and store the {@link ProductSummaryItem} information in the ORMLite
 * database store.
 */
@SuppressWarnings({"NullableProblems", "FieldCanBeLocal", "UnusedDeclaration", "WeakerAccess"})
@Data
public class ProductSummaryItem {
  // Column holding the parent summary's id. It is cleared together with the summary in
  // ProductSummary.createOrUpdate.
  public final static String foreignId = "paymentproductsearch_id";

  @DatabaseField(columnName = foreignId, foreign = true, foreignAutoRefresh = true) private ProductSummary search;
  @DatabaseField(generatedId = true) private int id;
  @DatabaseField protected String product_id;
  @DatabaseField protected String last_updated;

  /**
   * default constructor
   */
  public ProductSummaryItem() { }

  // Returns true when the product is not stored locally, has no last-updated value, or has a value
  // that is not exactly equal to this item's. For example, stored "a" and item "b" gives true.
  @WorkerThread
  public boolean doesProductNeedRefreshing() throws SQLException, ContextService.ServiceMissingException {
    // String.valueOf turns a null product_id into the string "null".
    Product product = ContextService.getPaymentsProductDao().queryForId(String.valueOf(product_id));
    final boolean doesProductNeedRefreshing =  product == null || product.getLastUpdated() == null || !product.getLastUpdated().equals(last_updated);

    if(doesProductNeedRefreshing) {
      // The log message names which of the three refresh conditions was met.
      Log.e("", "Product " + product_id + " "  + (product == null ? "is missing" : (product.getLastUpdated() == null ? "has no last updated " : "was updated at " + product.getLastUpdated() + " not " + last_updated)));
    }
    return doesProductNeedRefreshing;
  }

}
