/*
 * A started Android service that holds state shared across the process as static fields: the
 * running service instance, the ORMLite database helper, the logged-in user, basket counts and
 * three handler threads. Callers use startServiceIfNotStarted and wait for the sticky
 * ServerStartedEvent, which onCreate posts from a background thread once the instance is
 * published, the database is open and saved credentials are loaded. Every DAO getter and
 * clearTable checks that the caller runs on the thread named "DatabaseQueryThread", so database
 * work must be posted through getsDatabaseQueryHandler. Basket changes update a per-basket-item
 * map and then rebuild per-product totals from it.
 */
package uk.co.garnolia.garnolia.service;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.support.annotation.WorkerThread;
import android.util.Log;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.table.TableUtils;

import de.greenrobot.event.EventBus;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import uk.co.garnolia.garnolia.App;
import uk.co.garnolia.garnolia.data.orm.DatabaseHelper;
import uk.co.garnolia.garnolia.data.orm.models.Absence;
import uk.co.garnolia.garnolia.data.orm.models.Badges;
import uk.co.garnolia.garnolia.data.orm.models.Connection;
import uk.co.garnolia.garnolia.data.orm.models.Event;
import uk.co.garnolia.garnolia.data.orm.models.Feed;
import uk.co.garnolia.garnolia.data.orm.models.FeedAttachment;
import uk.co.garnolia.garnolia.data.orm.models.Form;
import uk.co.garnolia.garnolia.data.orm.models.FormContentWidget;
import uk.co.garnolia.garnolia.data.orm.models.FormContentWidgetOption;
import uk.co.garnolia.garnolia.data.orm.models.LinkedChild;
import uk.co.garnolia.garnolia.data.orm.models.Motd;
import uk.co.garnolia.garnolia.data.orm.models.NotificationSetting;
import uk.co.garnolia.garnolia.data.orm.models.Organisation;
import uk.co.garnolia.garnolia.data.orm.models.PemSession;
import uk.co.garnolia.garnolia.data.orm.models.PemSlot;
import uk.co.garnolia.garnolia.data.orm.models.PemTeacher;
import uk.co.garnolia.garnolia.data.orm.models.PendingArchivedFeedItem;
import uk.co.garnolia.garnolia.data.orm.models.PendingReadFeedItem;
import uk.co.garnolia.garnolia.data.orm.models.PendingStarFeedItem;
import uk.co.garnolia.garnolia.data.orm.models.UserAccount;
import uk.co.garnolia.garnolia.data.orm.models.payments.BalanceFrequency;
import uk.co.garnolia.garnolia.data.orm.models.payments.BalanceTransaction;
import uk.co.garnolia.garnolia.data.orm.models.payments.BasketItem;
import uk.co.garnolia.garnolia.data.orm.models.payments.Instalment;
import uk.co.garnolia.garnolia.data.orm.models.payments.Order;
import uk.co.garnolia.garnolia.data.orm.models.payments.Product;
import uk.co.garnolia.garnolia.data.orm.models.payments.ProductChildren;
import uk.co.garnolia.garnolia.data.orm.models.payments.ProductFilter;
import uk.co.garnolia.garnolia.data.orm.models.payments.ProductOption;
import uk.co.garnolia.garnolia.data.orm.models.payments.ProductOptionValue;
import uk.co.garnolia.garnolia.data.orm.models.payments.ProductSummary;
import uk.co.garnolia.garnolia.data.orm.models.payments.ProductSummaryItem;
import uk.co.garnolia.garnolia.data.orm.models.payments.SchoolIcon;
import uk.co.garnolia.garnolia.ui.common.LoggingService;
import uk.co.garnolia.garnolia.utils.ToastUtils;
import uk.co.garnolia.garnolia.utils.network.NetworkUtils;

/**
 * Not bindable; other code reaches it through static accessors, most of which need sInstance set
 * or the database thread running.
 */
public class ContextService extends LoggingService {
    /**
     * NOTLOGGEDIN holds only until the first setLoggedInUser call, which then switches between
     * LOGGEDIN and LOGGEDOUT.
     */
    public static final int LOGIN_STATE_NOTLOGGEDIN = 0;
    public static final int LOGIN_STATE_LOGGEDIN = 1;
    public static final int LOGIN_STATE_LOGGEDOUT = 2;
    /**
     * Public, static and mutable, so code outside setLoggedInUser can also write it.
     */
    public static int sLoginState = LOGIN_STATE_NOTLOGGEDIN;
    /**
     * Lifecycle of mState: STOPPED at construction, STARTING in onCreate, STARTED at the end of
     * the setup thread, then STOPPING and STOPPED in onDestroy.
     */
    public static final int STATE_STARTING = 1;
    public static final int STATE_STARTED = 2;
    public static final int STATE_STOPPING = 3;
    public static final int STATE_STOPPED = 4;

    /**
     * Assigned on the setup thread rather than directly in onCreate, so getInstance still throws
     * for a short time after onCreate returns; onDestroy sets it back to null.
     */
    private static ContextService sInstance;
    /**
     * Opened either by the setup thread in onCreate or lazily by getDbHelper, whichever runs
     * first.
     */
    private static DatabaseHelper sDbHelper;

    /**
     * Null means no user; getLoggedInUser turns that into NotLoggedInException.
     */
    private static UserAccount sUserAccount;
    private int mState = STATE_STOPPED;

    /**
     * Each handler is bound to the looper of its own named thread and is created lazily by the
     * matching get...Handler method.
     */
    private static Handler sBasketUpdateHandler;
    private static Handler sServerQueryHandler;
    private static Handler sDatabaseQueryHandler;

    private void setState(int state) {
        this.mState = state;
    }

    public int getState() {
        return this.mState;
    }

    /**
     * Per-product totals derived from sBasketItems; resetProductsInCart replaces the whole map
     * rather than editing it in place.
     */
    private static Map<String, Integer> sProductsInCart = new HashMap<>();
    /**
     * Keyed by basket item id, not product id, so two basket items for the same product keep
     * separate counts until they are summed.
     */
    private static Map<String, ProductCount> sBasketItems = new HashMap<>();

    /**
     * Starts the service only when no instance is published; a service already STARTING is left
     * alone, and a STARTED one gets its sticky event re-posted if it has been removed, so callers
     * that wait for ServerStartedEvent are still notified.
     */
    public static void startServiceIfNotStarted(Context context) {
        try {
            final ContextService instance = ContextService.getInstance();
            if (instance.getState() == STATE_STARTING) {
                return;
            }
            if (instance.getState() == STATE_STARTED) {
                // Sticky events can be cleared by removeAllStickyEvents, here in onDestroy or
                // anywhere else on the default bus.
                if (EventBus.getDefault().getStickyEvent(ServerStartedEvent.class) == null) {
                    Log.e("ContextService", "Sticky event gone but service started");
                    EventBus.getDefault().postSticky(new ServerStartedEvent());
                }
                return;
            }
        } catch (ServiceMissingException ignore) {
        }
        // On a service that is already running, startService only delivers another onStartCommand;
        // onCreate does not run again.
        context.startService(new Intent(context, ContextService.class));
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set on the main thread before the setup thread starts, so a repeated
        // startServiceIfNotStarted call returns early once the instance is visible.
        setState(STATE_STARTING);
        // Setup runs off the main thread because opening the database can create or upgrade its
        // schema.
        new Thread() {
            @Override
            public void run() {
                try {
                    // Published first so that code running later in this thread, which may call
                    // getInstance or getDbHelper, finds the service.
                    sInstance = ContextService.this;
                    EventBus.builder().sendNoSubscriberEvent(false).logNoSubscriberMessages(false);
                    ToastUtils.init();
                    // OpenHelperManager counts helper references; the releaseHelper call in
                    // onDestroy balances this one.
                    sDbHelper = OpenHelperManager.getHelper(ContextService.this, DatabaseHelper.class);
                    // Forces the database open now, so any creation or upgrade happens here rather
                    // than on the first DAO call.
                    sDbHelper.getWritableDatabase();
                    ((App) ContextService.this.getApplication()).getTracker(App.TrackerName.APP_TRACKER);
                    // Load user and password if any.
                    UsernamePassword.loadFromSharedPreferences(ContextService.this);

                    // STARTED is set before the event is posted, so a subscriber that reacts to
                    // the event and calls startServiceIfNotStarted sees STARTED and does not start
                    // the service again.
                    setState(STATE_STARTED);
                    // Posted sticky so that subscribers registering after this point still receive
                    // it on registration.
                    EventBus.getDefault().postSticky(new ServerStartedEvent());
                } catch (ServiceMissingException e) {
                    uk.co.garnolia.garnolia.utils.Log.e(e);
                }
            }
        }.start();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The instance is cleared before sticky events are removed, so a later
        // startServiceIfNotStarted finds no instance and starts the service again rather than
        // re-posting the event for a dying service.
        setState(STATE_STOPPING);
        sInstance = null;
        // Removes every sticky event on the default bus, not only ServerStartedEvent.
        EventBus.getDefault().removeAllStickyEvents();
        OpenHelperManager.releaseHelper();
        setState(STATE_STOPPED);
    }

    /**
     * Throws whenever sInstance is null: before the setup thread has published it, or after
     * onDestroy.
     */
    public static ContextService getInstance() throws ContextService.ServiceMissingException {
        if (sInstance == null) {
            throw new ServiceMissingException();
        }
        return sInstance;
    }

    /**
     * Lets callers treat "no user" as an exception instead of checking for null.
     */
    public static UserAccount getLoggedInUser() throws NetworkUtils.NotLoggedInException {
        if (sUserAccount == null) {
            throw new NetworkUtils.NotLoggedInException();
        }
        return sUserAccount;
    }

    /**
     * Passing null logs out; any non-null account counts as logged in. The login state is written
     * before the account field.
     */
    public static void setLoggedInUser(UserAccount userAccount) {
        if (userAccount == null) {
            sLoginState = LOGIN_STATE_LOGGEDOUT;
        } else {
            sLoginState = LOGIN_STATE_LOGGEDIN;
        }
        ContextService.sUserAccount = userAccount;
    }

    public static int  getLoginState() {
        return sLoginState;
    }

    /**
     * Replaces the whole basket snapshot, for example with a freshly loaded item list; when ids
     * repeat in the list, the last item wins.
     */
    public static void resetProductsInCart(List<BasketItem> basketItems) {
        sBasketItems.clear();
        for (BasketItem item : basketItems) {
            sBasketItems.put(item.getId(), new ContextService.ProductCount(item.getProductId(), item.getQuantityInCart()));
        }
        resetProductsInCart();
    }

    /**
     * Adds the item or overwrites the earlier count for the same basket item id, then recomputes
     * the totals.
     */
    public static void updateBasketItem(BasketItem item) {
        sBasketItems.put(item.getId(), new ContextService.ProductCount(item.getProductId(), item.getQuantityInCart()));
        resetProductsInCart();
    }

    /**
     * Removing an id that is not present changes nothing, but the totals are still rebuilt.
     */
    public static void removeBasketItem(BasketItem item) {
        sBasketItems.remove(item.getId());
        resetProductsInCart();
    }

    /**
     * Sums quantities per product id across basket items, e.g. items A(product P, 2), B(product P,
     * 1) and C(product Q, 4) give P=3 and Q=4. The new map is filled first and then assigned, so
     * readers never see a half-built map.
     */
    private static void resetProductsInCart() {
        HashMap<String, Integer> productsInCart = new HashMap<>();
        for (ProductCount productCount : sBasketItems.values()) {
            String productId = productCount.getProductId();
            int count = productCount.getCount();
            if (productsInCart.containsKey(productId)) {
                productsInCart.put(productId, productsInCart.get(productId) + count);
            } else {
                productsInCart.put(productId, count);
            }
        }
        sProductsInCart = productsInCart;
    }

    /**
     * Products with no basket items read as 0.
     */
    public static int getProductsInCart(String productId) {
        Integer productsInCart = sProductsInCart.get(productId);
        return productsInCart == null ? 0 : productsInCart;
    }

    /**
     * Starts a thread that prepares a Looper, creates a Handler on that thread so it is bound to
     * that looper, then loops forever. The caller blocks, polling every 50 ms, until the handler
     * field is set. Each call starts a new thread, so getBasketUpdateHandler calls this only while
     * the field is null.
     */
    public static Handler initBasketUpdateThread() {
        new Thread("BasketUpdateThread") {
            @Override
            public void run() {
                Looper.prepare();
                sBasketUpdateHandler = new Handler();
                Looper.loop();
            }
        }.start();
        // The Handler must be created on the new thread for its looper to be the thread's own, so
        // the caller waits here for it to appear.
        while (sBasketUpdateHandler == null) {
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        return sBasketUpdateHandler;
    }

    /**
     * Same looper-thread pattern as initBasketUpdateThread, for server queries.
     */
    public static Handler initServerThread() {
        new Thread("ServerQueryThread") {
            @Override
            public void run() {
                Looper.prepare();
                sServerQueryHandler = new Handler();
                Looper.loop();
            }
        }.start();
        while (sServerQueryHandler == null) {
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        return sServerQueryHandler;
    }

    /**
     * The thread name must be exactly "DatabaseQueryThread", because clearTable and every DAO
     * getter compare the current thread name against it.
     */
    public static Handler initDatabaseQueryThread() {
        new Thread("DatabaseQueryThread") {
            @Override
            public void run() {
                Looper.prepare();
                sDatabaseQueryHandler = new Handler();
                Looper.loop();
            }
        }.start();
        while (sDatabaseQueryHandler == null) {
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        return sDatabaseQueryHandler;
    }

    /**
     * Lazily creates the basket thread on first use and returns the same handler afterwards.
     */
    public static Handler getBasketUpdateHandler() {
        if (sBasketUpdateHandler == null) {
            sBasketUpdateHandler = initBasketUpdateThread();
        }
        return sBasketUpdateHandler;
    }

    /**
     * Lazily creates the server query thread on first use.
     */
    public static Handler getServerQueryHandler() {
        if (sServerQueryHandler == null) {
            sServerQueryHandler = initServerThread();
        }
        return sServerQueryHandler;
    }

    /**
     * The handler every database task must be posted to, since the DAO getters reject any other
     * thread.
     */
    public static Handler getsDatabaseQueryHandler() {
        if (sDatabaseQueryHandler == null) {
            sDatabaseQueryHandler = initDatabaseQueryThread();
        }
        return sDatabaseQueryHandler;
    }

    /**
     * Lazily opens the helper with the running service as its context; while the service instance
     * is unset, getInstance throws ServiceMissingException before anything is opened.
     */
    public static DatabaseHelper getDbHelper() throws ServiceMissingException {
        if (sDbHelper == null) {
            sDbHelper = OpenHelperManager.getHelper(ContextService.getInstance(), DatabaseHelper.class);
            sDbHelper.getWritableDatabase();
        }
        return sDbHelper;
    }

    /**
     * Throws RuntimeException on any thread other than DatabaseQueryThread. On the right thread,
     * every failure, including a missing service, is logged and not passed to the caller.
     */
    @WorkerThread
    public static void clearTable(Class tableClass) {
        if (!Thread.currentThread().getName().equals("DatabaseQueryThread")) {
            throw new RuntimeException("clearTable on thread: " + Thread.currentThread().getName());
        } else {
            try {
                TableUtils.clearTable(getDbHelper().getConnectionSource(), tableClass);
            } catch (Exception e) {
                uk.co.garnolia.garnolia.utils.Log.e(e);
            }
        }
    }

    /**
     * Posts the reset to the database thread and returns before it runs; when the helper has never
     * been opened, the posted task does nothing.
     */
    public static void clearDatabase() {
        ContextService.getsDatabaseQueryHandler().post(new Runnable() {
            @Override
            public void run() {
                if (sDbHelper != null) {
                    sDbHelper.resetDB();
                }
            }
        });
    }

    /**
     * Same pattern for every DAO getter below: reject any thread but DatabaseQueryThread with a
     * RuntimeException, then fetch the DAO from the lazily opened helper, which throws
     * ServiceMissingException while the service is not running.
     */
    public static Dao<UserAccount, Integer> getUserAccountDao() throws ServiceMissingException, SQLException {
        if (!Thread.currentThread().getName().equals("DatabaseQueryThread")) {
            throw new RuntimeException("Got DAO on thread: " + Thread.currentThread().getName());
        } else {
            return getDbHelper().getUserAccountRuntimeDao();
        }
    }

    public static Dao<Form, String> getFormsDao() throws ServiceMissingException, SQLException {
        if (!Thread.currentThread().getName().equals("DatabaseQueryThread")) {
            throw new RuntimeException("Got DAO on thread: " + Thread.currentThread().getName());
        } else {
            return getDbHelper().getFormsRuntimeDao();
        }
    }

    public static Dao<FormContentWidget, String> getFormContentWidgetsDao() throws ServiceMissingException, SQLException {
        if (!Thread.currentThread().getName().equals("DatabaseQueryThread")) {
            throw new RuntimeException("Got DAO on thread: " + Thread.currentThread().getName());
        } else {
            return getDbHelper().getFormContentWidgetsRuntimeDao();
        }
    }

    /**
     * Payment DAOs: products, orders, instalments, options, children, basket items, option values,
     * filters and summaries, each through the same thread guard.
     */
    public static Dao<Product, String> getPaymentsProductDao() throws ServiceMissingException, SQLException {
        if (!Thread.currentThread().getName().equals("DatabaseQueryThread")) {
            throw new RuntimeException("Got DAO on thread: " + Thread.currentThread().getName());
        } else {
            return getDbHelper().getPaymentsProductRuntimeDao();
        }
    }

    public static Dao<Order, String> getPaymentsOrderDao() throws ServiceMissingException, SQLException {
        if (!Thread.currentThread().getName().equals("DatabaseQueryThread")) {
            throw new RuntimeException("Got DAO on thread: " + Thread.currentThread().getName());
        } else {
            return getDbHelper().getPaymentsOrderRuntimeDao();
        }
    }

    public static Dao<Instalment, String> getPaymentsInstalmentsDao() throws ServiceMissingException, SQLException {
        if (!Thread.currentThread().getName().equals("DatabaseQueryThread")) {
            throw new RuntimeException("Got DAO on thread: " + Thread.currentThread().getName());
        } else {
            return getDbHelper().getPaymentsInstalmentsRuntimeDao();
        }
    }

    public static Dao<ProductOption, String> getPaymentsOptionsDao() throws ServiceMissingException, SQLException {
        if (!Thread.currentThread().getName().equals("DatabaseQueryThread")) {
            throw new RuntimeException("Got DAO on thread: " + Thread.currentThread().getName());
        } else {
            return getDbHelper().getPaymentsOptionsRuntimeDao();
        }
    }

    public static Dao<ProductChildren, Integer> getPaymentsChildrenDao() throws ServiceMissingException, SQLException {
        if (!Thread.currentThread().getName().equals("DatabaseQueryThread")) {
            throw new RuntimeException("Got DAO on thread: " + Thread.currentThread().getName());
        } else {
            return getDbHelper().getPaymentsChildrenRuntimeDao();
        }
    }

    /**
     * Basket rows read through this DAO are what callers feed to resetProductsInCart,
     * updateBasketItem and removeBasketItem to keep the in-memory totals in step.
     */
    public static Dao<BasketItem, String> getPaymentsBasketItemDao() throws ServiceMissingException, SQLException {
        if (!Thread.currentThread().getName().equals("DatabaseQueryThread")) {
            throw new RuntimeException("Got DAO on thread: " + Thread.currentThread().getName());
        } else {
            return getDbHelper().getPaymentsBasketItemRuntimeDao();
        }
    }

    public static Dao<FormContentWidgetOption, String> getFormContentWidgetOptionsDao() throws ServiceMissingException, SQLException {
        if (!Thread.currentThread().getName().equals("DatabaseQueryThread")) {
            throw new RuntimeException("Got DAO on thread: " + Thread.currentThread().getName());
        } else {
            return getDbHelper().getFormContentWidgetOptionsRuntimeDao();
        }
    }

    public static Dao<ProductOptionValue, String> getPaymentsOptionValuesDao() throws ServiceMissingException, SQLException {
        if (!Thread.currentThread().getName().equals("DatabaseQueryThread")) {
            throw new RuntimeException("Got DAO on thread: " + Thread.currentThread().getName());
        } else {
            return getDbHelper().getPaymentsOptionsValueRuntimeDao();
        }
    }

    public static Dao<ProductFilter, String> getPaymentsFiltersDao() throws ServiceMissingException, SQLException {
        if (!Thread.currentThread().getName().equals("DatabaseQueryThread")) {
            throw new RuntimeException("Got DAO on thread: " + Thread.currentThread().getName());
        } else {
            return getDbHelper().getPaymentsFilterRuntimeDao();
        }
    }

    public static Dao<ProductSummary, String> getPaymentsProductSummaryDao() throws ServiceMissingException, SQLException {
        if (!Thread.currentThread().getName().equals("DatabaseQueryThread")) {
            throw new RuntimeException("Got DAO on thread: " + Thread.currentThread().getName());
        } else {
            return getDbHelper().getPaymentsProductSummaryDao();
        }
    }

    public static Dao<ProductSummaryItem, String> getPaymentsProductSummaryItemDao() throws ServiceMissingException, SQLException {
        if (!Thread.currentThread().getName().equals("DatabaseQueryThread")) {
            throw new RuntimeException("Got DAO on thread: " + Thread.currentThread().getName());
        } else {
            return getDbHelper().getPaymentsProductSummaryItemDao();
        }
    }


    /**
     * Feed DAO keyed by String id, while feed attachments below are keyed by Integer.
     */
    public static Dao<Feed, String> getFeedsDao() throws ServiceMissingException, SQLException {
        if (!Thread.currentThread().getName().equals("DatabaseQueryThread")) {
            throw new RuntimeException("Got DAO on thread: " + Thread.currentThread().getName());
        } else {
            return getDbHelper().getFeedsRuntimeDao();
        }
    }


    public static Dao<FeedAttachment, Integer> getFeedAttachmentsDao() throws ServiceMissingException, SQLException {
        if (!Thread.currentThread().getName().equals("DatabaseQueryThread")) {
            throw new RuntimeException("Got DAO on thread: " + Thread.currentThread().getName());
        } else {
            return getDbHelper().getFeedAttachmentsRuntimeDao();
        }
    }

    /**
     * The three pending feed-item DAOs share the thread guard and differ only in the table they
     * return.
     */
    public static Dao<PendingReadFeedItem, String> getPendingReadFeedItemsDao() throws ServiceMissingException, SQLException {
        if (!Thread.currentThread().getName().equals("DatabaseQueryThread")) {
            throw new RuntimeException("Got DAO on thread: " + Thread.currentThread().getName());
        } else {
            return getDbHelper().getPendingReadFeedItemsRuntimeDao();
        }
    }

    public static Dao<PendingStarFeedItem, String> getPendingStarFeedItemsDao() throws ServiceMissingException, SQLException {
        if (!Thread.currentThread().getName().equals("DatabaseQueryThread")) {
            throw new RuntimeException("Got DAO on thread: " + Thread.currentThread().getName());
        } else {
            return getDbHelper().getPendingStarFeedItemsRuntimeDao();
        }
    }

    public static Dao<PendingArchivedFeedItem, String> getPendingArchivedFeedItemsDao() throws ServiceMissingException, SQLException {
        if (!Thread.currentThread().getName().equals("DatabaseQueryThread")) {
            throw new RuntimeException("Got DAO on thread: " + Thread.currentThread().getName());
        } else {
            return getDbHelper().getPendingArchivedFeedItemsRuntimeDao();
        }
    }

    public static Dao<Event, String> getEventsDao() throws ServiceMissingException, SQLException {
        if (!Thread.currentThread().getName().equals("DatabaseQueryThread")) {
            throw new RuntimeException("Got DAO on thread: " + Thread.currentThread().getName());
        } else {
            return getDbHelper().getEventsRuntimeDao();
        }
    }


    public static Dao<Badges, Integer> getBadgesDao() throws ServiceMissingException, SQLException {
        if (!Thread.currentThread().getName().equals("DatabaseQueryThread")) {
            throw new RuntimeException("Got DAO on thread: " + Thread.currentThread().getName());
        } else {
            return getDbHelper().getBadgesRuntimeDao();
        }
    }

    public static Dao<LinkedChild, String> getLinkedChildDao() throws ServiceMissingException, SQLException {
        if (!Thread.currentThread().getName().equals("DatabaseQueryThread")) {
            throw new RuntimeException("Got DAO on thread: " + Thread.currentThread().getName());
        } else {
            return getDbHelper().getLinkedChildRuntimeDao();
        }
    }

    public static Dao<Absence, Integer> getAbsencesDao() throws ServiceMissingException, SQLException {
        if (!Thread.currentThread().getName().equals("DatabaseQueryThread")) {
            throw new RuntimeException("Got DAO on thread: " + Thread.currentThread().getName());
        } else {
            return getDbHelper().getAbsencesRuntimeDao();
        }
    }

    public static Dao<Connection, Integer> getConnectionsAppDao() throws ServiceMissingException, SQLException {
        if (!Thread.currentThread().getName().equals("DatabaseQueryThread")) {
            throw new RuntimeException("Got DAO on thread: " + Thread.currentThread().getName());
        } else {
            return getDbHelper().getConnectionsAppRuntimeDao();
        }
    }

    public static Dao<Motd, Integer> getMotdsDao() throws ServiceMissingException, SQLException {
        if (!Thread.currentThread().getName().equals("DatabaseQueryThread")) {
            throw new RuntimeException("Got DAO on thread: " + Thread.currentThread().getName());
        } else {
            return getDbHelper().getMotdsRuntimeDao();
        }
    }

    public static Dao<NotificationSetting, Integer> getNotificationSettingsDao() throws ServiceMissingException, SQLException {
        if (!Thread.currentThread().getName().equals("DatabaseQueryThread")) {
            throw new RuntimeException("Got DAO on thread: " + Thread.currentThread().getName());
        } else {
            return getDbHelper().getNotificationSettingsRuntimeDao();
        }
    }

    /**
     * The three Pem DAOs follow: sessions keyed by String, slots and teachers keyed by Integer.
     */
    public static Dao<PemSession, String> getPemSessionsDao() throws ServiceMissingException, SQLException {
        if (!Thread.currentThread().getName().equals("DatabaseQueryThread")) {
            throw new RuntimeException("Got DAO on thread: " + Thread.currentThread().getName());
        } else {
            return getDbHelper().getPemSessionsRuntimeDao();
        }
    }

    public static Dao<PemSlot, Integer> getPemSlotsDao() throws ServiceMissingException, SQLException {
        if (!Thread.currentThread().getName().equals("DatabaseQueryThread")) {
            throw new RuntimeException("Got DAO on thread: " + Thread.currentThread().getName());
        } else {
            return getDbHelper().getPemSlotsRuntimeDao();
        }
    }

    public static Dao<PemTeacher, Integer> getPemTeachersDao() throws ServiceMissingException, SQLException {
        if (!Thread.currentThread().getName().equals("DatabaseQueryThread")) {
            throw new RuntimeException("Got DAO on thread: " + Thread.currentThread().getName());
        } else {
            return getDbHelper().getPemTeachersRuntimeDao();
        }
    }

    public static Dao<Organisation, String> getOrganisationsDao() throws ServiceMissingException, SQLException {
        if (!Thread.currentThread().getName().equals("DatabaseQueryThread")) {
            throw new RuntimeException("Got DAO on thread: " + Thread.currentThread().getName());
        } else {
            return getDbHelper().getOrganisationsRuntimeDao();
        }
    }

    public static Dao<SchoolIcon, String> getSchoolIconDao() throws ServiceMissingException, SQLException {
        if (!Thread.currentThread().getName().equals("DatabaseQueryThread")) {
            throw new RuntimeException("Got DAO on thread: " + Thread.currentThread().getName());
        } else {
            return getDbHelper().getSchoolIconItemDao();
        }
    }

    /**
     * The two balance DAOs close the list; both are keyed by String and use the same thread check.
     */
    public static Dao<BalanceFrequency, String> getBalanceReminderFrequencyDao() throws ServiceMissingException, SQLException {
        if (!Thread.currentThread().getName().equals("DatabaseQueryThread")) {
            throw new RuntimeException("Got DAO on thread: " + Thread.currentThread().getName());
        } else {
            return getDbHelper().getBalanceReminderFrequencyDao();
        }
    }

    public static Dao<BalanceTransaction, String> getBalanceTransactionDao() throws ServiceMissingException, SQLException {
        if (!Thread.currentThread().getName().equals("DatabaseQueryThread")) {
            throw new RuntimeException("Got DAO on thread: " + Thread.currentThread().getName());
        } else {
            return getDbHelper().getBalanceTransactionDao();
        }
    }

    /**
     * Returns null, so the service cannot be bound; clients use the static methods instead.
     */
    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * START_STICKY asks the system to recreate the service after it is killed, which runs onCreate
     * and the whole setup thread again.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        return START_STICKY;
    }

    /**
     * Checked exception thrown by getInstance, and through it by getDbHelper and the DAO getters,
     * while no service instance is published.
     */
    public static final class ServiceMissingException extends Exception {
        public ServiceMissingException() {
            super();
        }

        public ServiceMissingException(String detailMessage) {
            super(detailMessage);
        }
    }

    /**
     * Quantity in the basket for one basket item, together with the product it refers to;
     * resetProductsInCart sums these per product.
     */
    private static class ProductCount {
        private String productId;
        private int count;

        public ProductCount(String productId, int count) {
            this.productId = productId;
            this.count = count;
        }

        public int getCount() {
            return count;
        }

        public String getProductId() {
            return productId;
        }
    }

    /**
     * Marker event posted sticky once setup completes; it carries no data.
     */
    public static class ServerStartedEvent {

    }
}
