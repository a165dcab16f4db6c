/*
 * Manages the app's SQLite file through ORMLite by creating a table for each model class listed in
 * sOrmClasses. When the schema version rises it drops all of those tables and recreates them, and
 * it can empty every table in the background. Table creation, dropping, clearing and
 * DatabaseConfigUtil all walk sOrmClasses, so a new model class must be added there and also given
 * its own DAO field and getter. Table metadata is read from the raw ormlite_config resource passed
 * to the superclass constructor. Each DAO getter builds its DAO on first use and caches it in a
 * field for later calls.
 */
package uk.co.garnolia.garnolia.data.orm;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;

import uk.co.garnolia.garnolia.R;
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
import uk.co.garnolia.garnolia.service.ContextService;
import uk.co.garnolia.garnolia.utils.Log;

/**
 * Database Handler - Creates all required database tables for ORMLite usage
 */
@SuppressWarnings({"CanBeFinal", "unused" ,"unchecked"})

public class DatabaseHelper extends OrmLiteSqliteOpenHelper {

    // Name of the database file on the device; changing it starts a fresh, empty database and
    // leaves the old file in place.
    private static final String DATABASE_NAME = "garnolia.sqlite";
    // Android compares this with the version stored in the database file, and a lower stored value
    // triggers onUpgrade. For example, a device holding version 7 gets onUpgrade(7, 8), which
    // wipes every table, so raising this number discards all locally stored rows.
    private static final int DATABASE_VERSION = 8;

    // Each DAO field starts null and is filled by its getter on first use, then reused; there is
    // one field for each of the 33 classes in sOrmClasses.
    private Dao<UserAccount, Integer> userAccountRuntimeDao = null;
    private Dao<Connection, Integer> connectionsAppRuntimeDao = null;
    private Dao<Motd, Integer> motdsRuntimeDao = null;
    private Dao<Feed, String> feedsRuntimeDao = null;
    private Dao<FeedAttachment, Integer> feedAttachmentsRuntimeDao = null;
    private Dao<PendingReadFeedItem, String> pendingReadFeedItemsRuntimeDao = null;
    private Dao<PendingStarFeedItem, String> pendingStarFeedItemsRuntimeDao = null;
    private Dao<PendingArchivedFeedItem, String> pendingArchivedFeedItemsRuntimeDao = null;
    private Dao<Event, String> eventsRuntimeDao = null;
    private Dao<Form, String> formsRuntimeDao = null;
    private Dao<FormContentWidget, String> formContentWidgetsRuntimeDao = null;
    private Dao<FormContentWidgetOption, String> formContentWidgetOptionsRuntimeDao = null;
    private Dao<Badges, Integer> badgesRuntimeDao = null;
    private Dao<NotificationSetting, Integer> notificationSettingsRuntimeDao = null;
    private Dao<PemSession, String> pemSessionsRuntimeDao = null;
    private Dao<LinkedChild, String> linkedChildRuntimeDao = null;

    // The second type argument of each Dao must match the type of that model's id field, since
    // getDao's unchecked result is assigned without a runtime check.
    private Dao<Absence, Integer> absencesRuntimeDao = null;
    private Dao<PemSlot, Integer> pemSlotsRuntimeDao = null;
    private Dao<PemTeacher, Integer> pemTeachersRuntimeDao = null;
    private Dao<Organisation, String> organisationsRuntimeDao = null;

    // Payment model DAOs: these classes come from the models.payments package.
    private Dao<Product, String> paymentsProductRuntimeDao = null;
    private Dao<Order, String> paymentsOrderRuntimeDao = null;
    private Dao<Instalment, String> paymentsInstalmentsRuntimeDao = null;
    private Dao<ProductOption, String> paymentsOptionsRuntimeDao = null;
    private Dao<ProductChildren, Integer> paymentsChildrenRuntimeDao = null;
    private Dao<BasketItem, String> paymentsBasketItemRuntimeDao = null;
    private Dao<ProductOptionValue, String> paymentsOptionsValueRuntimeDao = null;
    private Dao<ProductFilter, String> paymentsFilterRuntimeDao = null;
    private Dao<ProductSummary, String> paymentsProductSummaryDao = null;
    private Dao<ProductSummaryItem, String> paymentsProductSummaryItemDao = null;
    private Dao<SchoolIcon, String> schoolIconItemDao = null;

    // The field name differs from its model class: balanceReminderFrequencyDao holds the DAO for
    // BalanceFrequency.
    private Dao<BalanceFrequency, String> balanceReminderFrequencyDao = null;
    private Dao<BalanceTransaction, String> balanceTransactionDao = null;

    /**
     * Static Array for Classes, used by other utility classes to access the list of ORM Classes
     *
     */
    public static Class[] sOrmClasses =
            new Class[]{UserAccount.class, Connection.class, Motd.class, Feed.class, FeedAttachment.class, PendingReadFeedItem.class,
                    PendingStarFeedItem.class, PendingArchivedFeedItem.class, Event.class, Form.class, FormContentWidget.class,
                    FormContentWidgetOption.class, Badges.class, NotificationSetting.class, PemSession.class, LinkedChild.class,
                    Absence.class, PemSlot.class, PemTeacher.class, Organisation.class, Product.class, ProductOption.class,
                    ProductChildren.class, BasketItem.class, Instalment.class, ProductOptionValue.class,
                    ProductFilter.class, Order.class, ProductSummary.class, ProductSummaryItem.class, SchoolIcon.class,
                    BalanceFrequency.class, BalanceTransaction.class};

    /*-- Constructors -- */

    public DatabaseHelper(Context context) {
        // The null argument leaves SQLite's default cursor factory in place. R.raw.ormlite_config
        // is the table configuration DatabaseConfigUtil generates, so after changing a model class
        // that tool should be rerun to keep the resource in step.
        super(context, DATABASE_NAME, null, DATABASE_VERSION, R.raw.ormlite_config);
    }


    // Android calls this only when the database file has no stored version yet, i.e. on first
    // open, and onUpgrade calls it again after dropping everything.
    @Override
    public void onCreate(SQLiteDatabase database, ConnectionSource connectionSource) {
        try {
            Log.d(DatabaseHelper.class.getSimpleName(), "DatabaseHelper.onCreate executed");


            // Tables are created in sOrmClasses order. A SQLException here is printed and not
            // rethrown, so tables made before the failing class remain and later classes get no
            // table.
            createAll(connectionSource);

        } catch (SQLException e) {
            e.printStackTrace();
        }

    }

    // oldVersion and newVersion are only logged: every upgrade, whether 7 to 8 or 1 to 8, ends the
    // same way, with all tables empty and rebuilt.
    @Override
    public void onUpgrade(SQLiteDatabase database, ConnectionSource connectionSource, int oldVersion, int newVersion) {

        try {
            Log.d(DatabaseHelper.class.getSimpleName(),
                    "DatabaseHelper.onUpgrade executed - Old Version: " + oldVersion + " - New Version: "
                            + newVersion);


            // Dropping comes first because createAll uses createTable, which fails on a table that
            // already exists.
            dropAll(connectionSource);

            // Rebuilding goes through onCreate so the table set always matches sOrmClasses;
            // onCreate handles its own SQLException, so a create failure does not reach the catch
            // below.
            onCreate(database, connectionSource);

        } catch (SQLException e) {
            // Only a failure while dropping lands here; onCreate is then skipped and the database
            // keeps whatever tables survived.
            e.printStackTrace();
        }


    }

    /**
     * Drops All ORMLite Classes Database Tables
     *
     * @throws SQLException exception thrown if this goes wrong.
     */
    private static void dropAll(ConnectionSource connectionSource) throws SQLException {
        // Walks the same list createAll uses, so a class must appear in sOrmClasses to be dropped
        // on upgrade.
        for (Class clazz : sOrmClasses) {
            // The true flag tells ORMLite to ignore drop errors. A class added in a newer version
            // has no table in the old database, and that missing table does not abort the loop.
            TableUtils.dropTable(connectionSource, clazz, true);
        }
    }

    /**
     * Creates All ORMLite Classes Database Tables
     *
     * @throws SQLException exception thrown if this goes wrong.
     */
    private static void createAll(ConnectionSource connectionSource) throws SQLException {
        // Uses createTable rather than createTableIfNotExists, so this method relies on being run
        // against a database without these tables.
        for (Class clazz : sOrmClasses) {
            // A throw for one class stops the loop, so every class listed after it is left without
            // a table.
            TableUtils.createTable(connectionSource, clazz);
        }
    }

    /**
     * resetDB is a helper function to clear the data out of each of the DB tables
     */
    public void resetDB() {
        // The clearing runs on the handler from ContextService, so resetDB returns before any row
        // is deleted and gives the caller no completion signal. Only rows are removed; tables and
        // the cached DAO fields stay valid for later use.
        ContextService.getsDatabaseQueryHandler().post(
                new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // A SQLException ends the loop at that class, so tables later in
                            // sOrmClasses keep their rows; the error is only logged.
                            for (Class clazz : sOrmClasses) {
                                // getConnectionSource is the helper's own ORMLite connection, and
                                // clearTable deletes every row of the class's table.
                                TableUtils.clearTable(getConnectionSource(), clazz);
                            }

                        } catch (SQLException e) {
                            Log.e(e);
                        }
                    }
                }
        );
    }


    /*  Data Access Objects --  */

    public Dao<UserAccount, Integer> getUserAccountRuntimeDao() throws SQLException {
        // The lazy-load pattern repeated by every getter below: create with getDao the first time,
        // then return the cached field. The null check takes no lock, so two threads making the
        // first call at once may each run getDao, and the last assignment is kept.
        if (userAccountRuntimeDao == null) {
            userAccountRuntimeDao = getDao(UserAccount.class);
        }
        return userAccountRuntimeDao;
    }

    // Connection here is the imported model class from the models package, not
    // java.sql.Connection; it uses an Integer id.
    public Dao<Connection, Integer> getConnectionsAppRuntimeDao() throws SQLException {
        if (connectionsAppRuntimeDao == null) {
            connectionsAppRuntimeDao = getDao(Connection.class);
        }
        return connectionsAppRuntimeDao;
    }

    public Dao<Motd, Integer> getMotdsRuntimeDao() throws SQLException {
        if (motdsRuntimeDao == null) {
            motdsRuntimeDao = getDao(Motd.class);
        }
        return motdsRuntimeDao;
    }

    // Feed rows use a String id, unlike FeedAttachment below, which uses Integer.
    public Dao<Feed, String> getFeedsRuntimeDao() throws SQLException {
        if (feedsRuntimeDao == null) {
            feedsRuntimeDao = getDao(Feed.class);
        }
        return feedsRuntimeDao;
    }

    public Dao<FeedAttachment, Integer> getFeedAttachmentsRuntimeDao() throws SQLException {
        if (feedAttachmentsRuntimeDao == null) {
            feedAttachmentsRuntimeDao = getDao(FeedAttachment.class);
        }
        return feedAttachmentsRuntimeDao;
    }

    // The three pending feed item DAOs below all use String ids and are separate tables, one each
    // for read, starred and archived items.
    public Dao<PendingReadFeedItem, String> getPendingReadFeedItemsRuntimeDao() throws SQLException {
        if (pendingReadFeedItemsRuntimeDao == null) {
            pendingReadFeedItemsRuntimeDao = getDao(PendingReadFeedItem.class);
        }
        return pendingReadFeedItemsRuntimeDao;
    }

    public Dao<PendingStarFeedItem, String> getPendingStarFeedItemsRuntimeDao() throws SQLException {
        if (pendingStarFeedItemsRuntimeDao == null) {
            pendingStarFeedItemsRuntimeDao = getDao(PendingStarFeedItem.class);
        }
        return pendingStarFeedItemsRuntimeDao;
    }

    public Dao<PendingArchivedFeedItem, String> getPendingArchivedFeedItemsRuntimeDao() throws SQLException {
        if (pendingArchivedFeedItemsRuntimeDao == null) {
            pendingArchivedFeedItemsRuntimeDao = getDao(PendingArchivedFeedItem.class);
        }
        return pendingArchivedFeedItemsRuntimeDao;
    }

    public Dao<Event, String> getEventsRuntimeDao() throws SQLException {
        if (eventsRuntimeDao == null) {
            eventsRuntimeDao = getDao(Event.class);
        }
        return eventsRuntimeDao;
    }

    // Form, FormContentWidget and FormContentWidgetOption each get their own DAO and table, all
    // with String ids.
    public Dao<Form, String> getFormsRuntimeDao() throws SQLException {
        if (formsRuntimeDao == null) {
            formsRuntimeDao = getDao(Form.class);
        }
        return formsRuntimeDao;
    }

    public Dao<FormContentWidget, String> getFormContentWidgetsRuntimeDao() throws SQLException {
        if (formContentWidgetsRuntimeDao == null) {
            formContentWidgetsRuntimeDao = getDao(FormContentWidget.class);
        }
        return formContentWidgetsRuntimeDao;
    }

    public Dao<FormContentWidgetOption, String> getFormContentWidgetOptionsRuntimeDao() throws SQLException {
        if (formContentWidgetOptionsRuntimeDao == null) {
            formContentWidgetOptionsRuntimeDao = getDao(FormContentWidgetOption.class);
        }
        return formContentWidgetOptionsRuntimeDao;
    }

    // Badges and NotificationSetting use Integer ids.
    public Dao<Badges, Integer> getBadgesRuntimeDao() throws SQLException {
        if (badgesRuntimeDao == null) {
            badgesRuntimeDao = getDao(Badges.class);
        }
        return badgesRuntimeDao;
    }

    public Dao<NotificationSetting, Integer> getNotificationSettingsRuntimeDao() throws SQLException {
        if (notificationSettingsRuntimeDao == null) {
            notificationSettingsRuntimeDao = getDao(NotificationSetting.class);
        }
        return notificationSettingsRuntimeDao;
    }

    public Dao<PemSession, String> getPemSessionsRuntimeDao() throws SQLException {
        if (pemSessionsRuntimeDao == null) {
            pemSessionsRuntimeDao = getDao(PemSession.class);
        }
        return pemSessionsRuntimeDao;
    }


    public Dao<LinkedChild, String> getLinkedChildRuntimeDao() throws SQLException {
        if (linkedChildRuntimeDao == null) {
            linkedChildRuntimeDao = getDao(LinkedChild.class);
        }
        return linkedChildRuntimeDao;
    }

    // Absence, PemSlot and PemTeacher use Integer ids, while PemSession above uses String.
    public Dao<Absence, Integer> getAbsencesRuntimeDao() throws SQLException {
        if (absencesRuntimeDao == null) {
            absencesRuntimeDao = getDao(Absence.class);
        }
        return absencesRuntimeDao;
    }

    public Dao<PemSlot, Integer> getPemSlotsRuntimeDao() throws SQLException {
        if (pemSlotsRuntimeDao == null) {
            pemSlotsRuntimeDao = getDao(PemSlot.class);
        }
        return pemSlotsRuntimeDao;
    }

    public Dao<PemTeacher, Integer> getPemTeachersRuntimeDao() throws SQLException {
        if (pemTeachersRuntimeDao == null) {
            pemTeachersRuntimeDao = getDao(PemTeacher.class);
        }
        return pemTeachersRuntimeDao;
    }

    public Dao<Organisation, String> getOrganisationsRuntimeDao() throws SQLException {
        if (organisationsRuntimeDao == null) {
            organisationsRuntimeDao = getDao(Organisation.class);
        }
        return organisationsRuntimeDao;
    }

    // From here on the getters serve the payments models, mostly with String ids.
    public Dao<Product, String> getPaymentsProductRuntimeDao() throws SQLException {
        if (paymentsProductRuntimeDao == null) {
            paymentsProductRuntimeDao = getDao(Product.class);
        }
        return paymentsProductRuntimeDao;
    }

    // Order is the payments model class imported from models.payments.
    public Dao<Order, String> getPaymentsOrderRuntimeDao() throws SQLException {
        if (paymentsOrderRuntimeDao == null) {
            paymentsOrderRuntimeDao = getDao(Order.class);
        }
        return paymentsOrderRuntimeDao;
    }

    public Dao<Instalment, String> getPaymentsInstalmentsRuntimeDao() throws SQLException {
        if (paymentsInstalmentsRuntimeDao == null) {
            paymentsInstalmentsRuntimeDao = getDao(Instalment.class);
        }
        return paymentsInstalmentsRuntimeDao;
    }

    public Dao<ProductOption, String> getPaymentsOptionsRuntimeDao() throws SQLException {
        if (paymentsOptionsRuntimeDao == null) {
            paymentsOptionsRuntimeDao = getDao(ProductOption.class);
        }
        return paymentsOptionsRuntimeDao;
    }

    // ProductChildren is the only payments model in this helper with an Integer id.
    public Dao<ProductChildren, Integer> getPaymentsChildrenRuntimeDao() throws SQLException {
        if (paymentsChildrenRuntimeDao == null) {
            paymentsChildrenRuntimeDao = getDao(ProductChildren.class);
        }
        return paymentsChildrenRuntimeDao;
    }

    public Dao<BasketItem, String> getPaymentsBasketItemRuntimeDao() throws SQLException {
        if (paymentsBasketItemRuntimeDao == null) {
            paymentsBasketItemRuntimeDao = getDao(BasketItem.class);
        }
        return paymentsBasketItemRuntimeDao;
    }

    public Dao<ProductOptionValue, String> getPaymentsOptionsValueRuntimeDao() throws SQLException {
        if (paymentsOptionsValueRuntimeDao == null) {
            paymentsOptionsValueRuntimeDao = getDao(ProductOptionValue.class);
        }
        return paymentsOptionsValueRuntimeDao;
    }

    public Dao<ProductFilter, String> getPaymentsFilterRuntimeDao() throws SQLException {
        if (paymentsFilterRuntimeDao == null) {
            paymentsFilterRuntimeDao = getDao(ProductFilter.class);
        }
        return paymentsFilterRuntimeDao;
    }

    // The product summary getters drop the Runtime word used by the getters above; they still
    // return cached DAOs in the same way.
    public Dao<ProductSummary, String> getPaymentsProductSummaryDao() throws SQLException {
        if (paymentsProductSummaryDao == null) {
            paymentsProductSummaryDao = getDao(ProductSummary.class);
        }
        return paymentsProductSummaryDao;
    }

    public Dao<ProductSummaryItem, String> getPaymentsProductSummaryItemDao() throws SQLException {
        if (paymentsProductSummaryItemDao == null) {
            paymentsProductSummaryItemDao = getDao(ProductSummaryItem.class);
        }
        return paymentsProductSummaryItemDao;
    }

    // SchoolIcon is a payments-package model, fetched through a getter whose name ends in ItemDao.
    public Dao<SchoolIcon, String> getSchoolIconItemDao() throws SQLException {
        if (schoolIconItemDao == null) {
            schoolIconItemDao = getDao(SchoolIcon.class);
        }
        return schoolIconItemDao;
    }

    // Returns the DAO for BalanceFrequency despite the ReminderFrequency wording in the method and
    // field names.
    public Dao<BalanceFrequency, String> getBalanceReminderFrequencyDao() throws SQLException {
        if (balanceReminderFrequencyDao == null) {
            balanceReminderFrequencyDao = getDao(BalanceFrequency.class);
        }
        return balanceReminderFrequencyDao;
    }

    // The last of the 33 getters; a new model class needs a matching field and getter here as well
    // as an entry in sOrmClasses.
    public Dao<BalanceTransaction, String> getBalanceTransactionDao() throws SQLException {
        if (balanceTransactionDao == null) {
            balanceTransactionDao = getDao(BalanceTransaction.class);
        }
        return balanceTransactionDao;
    }


}
