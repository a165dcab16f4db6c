package uk.co.garnolia.garnolia.data.orm.models.payments;

import android.support.annotation.WorkerThread;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;

import de.greenrobot.event.EventBus;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import lombok.Data;
import uk.co.garnolia.garnolia.interactors.common.DatabaseQueryRunnable;
import uk.co.garnolia.garnolia.interactors.server.ProductsInteractor;
import uk.co.garnolia.garnolia.service.ContextService;

/**
 * Summary of the most recent product search, holding one {@link ProductSummaryItem} per product found.
 * <p/>
 * This model is used to load and store the {@link uk.co.garnolia.garnolia.data.orm.models.payments.ProductSummary} information in the ORMLite
 * database store.
 */
@SuppressWarnings({"NullableProblems", "FieldCanBeLocal", "WeakerAccess", "UnusedDeclaration"})
@Data
public class ProductSummary {
  // Product ids of the last saved search, in search order. Other threads that iterate it must
  // synchronize on the list itself.
  public final static List<String> currentIds = Collections.synchronizedList(new ArrayList<String>());
  private static boolean sResultsLoaded = false;

  @DatabaseField(generatedId = true) private int id;
  @DatabaseField String searchPerformed;
  @DatabaseField long dateCreated;
  @ForeignCollectionField(eager = false) ForeignCollection<ProductSummaryItem> searchItems;

  /**
   * default constructor
   */
  public ProductSummary() { }

  /**
   * ORMLITE function that replaces the stored search summary with this one and its search summary items in the DAO.
   *
   * @param searchItems the list of search summary items to save
   *
   * @throws ContextService.ServiceMissingException this may be thrown if the DAO service has not started
   * @throws java.sql.SQLException                    this may be thrown if the DAO operations fail
   */
  @WorkerThread
  public void createOrUpdate(List<ProductSummaryItem> searchItems) throws ContextService.ServiceMissingException, SQLException {
    final Dao<ProductSummary, String> paymentsProductSummaryDao = ContextService.getPaymentsProductSummaryDao();
    Dao<ProductSummaryItem, String> paymentsProductSummaryItemDao = ContextService.getPaymentsProductSummaryItemDao();

    // clear the current results
    ContextService.clearTable(ProductSummaryItem.class);
    // Items are cleared before summaries because they hold the foreign key to the summary. Only
    // one summary is ever stored.
    ContextService.clearTable(ProductSummary.class);

    // create the new results
    this.searchItems = paymentsProductSummaryDao.getEmptyForeignCollection("searchItems");
    // Creation time in milliseconds since the epoch.
    this.dateCreated = new Date().getTime();
    // The summary is saved before its items so they can reference its generated id.
    paymentsProductSummaryDao.createOrUpdate(this);

    // add the search items
    List<String> newCurrentIds = new ArrayList<String>();
    // Ids are collected in a separate list so currentIds is unchanged if saving fails partway. By
    // then, though, both tables have already been cleared.
    for (ProductSummaryItem item : searchItems) {
      newCurrentIds.add(item.product_id);

      // The fetch only starts a server request. The item is saved whether or not the product is
      // stale.
      if (item.doesProductNeedRefreshing()) {
        fetchProduct(item.product_id, item.last_updated);
      }

      item.setSearch(this);
      paymentsProductSummaryItemDao.createOrUpdate(item);
    }
    // Clear and refill under the list's lock so a synchronized reader sees either the old ids or
    // the new ids, never a partial list.
    synchronized (currentIds) {
      currentIds.clear();
      currentIds.addAll(newCurrentIds);
    }
  }

  private static void fetchProduct(final String product_id, final String last_updated) {
    // register a listener for receiving the result
    Object eventReceiver = new Object() {
      public void onEvent(ProductSummary.FetchProductGroupSuccessEvent event) {
        // Replies are tagged "FETCH" plus the product id, so each listener handles only its own
        // request. For example, "FETCH42" is for product "42".
        if (event.getProductId().equals("FETCH" + product_id)) {
          // Stores the search's last_updated value on the product, so doesProductNeedRefreshing
          // returns false for it next time.
          event.getProduct().setLastUpdated(last_updated);

          new DatabaseQueryRunnable(null) {

            @Override
            public void safeRun() throws SQLException, ContextService.ServiceMissingException {
              event.getProduct().update();

            }
          };
          // Unregister after success or error so each listener handles exactly one reply.
          EventBus.getDefault().unregister(this);
        }
      }

      public void onEvent(ProductsInteractor.FetchProductFromServerErrorEvent event) {
        if (event.getProductId().equals("FETCH" + product_id)) {
          EventBus.getDefault().unregister(this);
        }
      }
    };
    // Register before sending the request so a fast reply is not missed.
    EventBus.getDefault().register(eventReceiver);

    ProductsInteractor.fetchProductFromServer(String.valueOf(product_id), new ProductSummary.FetchProductGroupSuccessEvent("FETCH" + product_id));
  }

  // A separate event type keeps these replies apart from other product fetches.
  public static class FetchProductGroupSuccessEvent extends ProductsInteractor.FetchProductFromServerSuccessEvent {
    public FetchProductGroupSuccessEvent(String productid) {
      super(productid);
    }
  }
}
