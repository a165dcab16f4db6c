/*
 * Drives the Payments screens through one AppHost per test and checks both what the screen
 * describes and what SchoolServer's state records. openPayments logs in, enters the PIN, then
 * starts PaymentsActivity from Home; every test begins with it. Checks poll with mHost.until
 * rather than asserting once, since loads and server calls finish in the background. The shared
 * basket list is read straight from the server state, so each item the app adds shows up there for
 * the assertions.
 */
package uk.co.garnolia.garnolia;

import android.content.Intent;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import uk.co.garnolia.garnolia.stubs.SchoolServer;
import uk.co.garnolia.garnolia.stubs.SchoolState;
import uk.co.garnolia.garnolia.ui.common.activity.SinglePaneDialogActivity;
import uk.co.garnolia.garnolia.ui.connections.ConnectionsActivity;
import uk.co.garnolia.garnolia.ui.home.HomeActivity;
import uk.co.garnolia.garnolia.ui.payments.addToBasket.AddToBasketActivity;
import uk.co.garnolia.garnolia.ui.payments.common.utils.ActiveFilters;
import uk.co.garnolia.garnolia.ui.payments.results.PaymentsActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Payments: browse, filter and search the products, read a product's information, add to the basket (the app's
 * checks refusing a bad choice) or join a waiting list, and edit the basket, against the stand-in server.
 * The screen is tall so that every product row is laid out.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp")
public class PaymentsTest {
    /**
     * JUnit builds a new instance for each test method, so each test gets its own host.
     */
    private final AppHost mHost = new AppHost();
    /**
     * Taken when the test instance is built; later checks poll this list rather than the screen.
     */
    private final List<JsonObject> mBasket = SchoolServer.get().getState().basketItems;


    private void openPayments() {
        ActiveFilters.clear(); // the app's statics outlive the end of AppHost's process: a new one has no filters
        mHost.launch();
        mHost.type(R.id.username, "parent");
        mHost.type(R.id.password, "password");
        mHost.click(R.id.login);
        // The login finishes in the background, so the next click waits until the connections
        // screen is current.
        mHost.until(() -> mHost.current() instanceof ConnectionsActivity);
        mHost.click(R.id.fab);
        mHost.enterPin("1234");
        mHost.until(() -> mHost.current() instanceof HomeActivity);
        // PaymentsActivity is started directly from Home, and settle lets its first load run
        // before any check.
        mHost.current().startActivity(new Intent(mHost.current(), PaymentsActivity.class));
        mHost.settle();
    }

    private boolean shows(String text) {
        // A plain substring match on the description, in which each shown text is bracketed, e.g.
        // "[Uniform] [School jumper]", so several adjacent bracketed texts also match one row in
        // order.
        return mHost.describe().contains(text);
    }

    private void assertShows(String... texts) {
        // Each text is waited for in turn, so all must appear, though not necessarily together.
        for (String text : texts) {
            mHost.until(() -> shows(text));
        }
    }

    /** Presses a product's Add button (its clickable part is the button's container). */
    private void pressAdd(String product) {
        mHost.clickInRow(product, R.id.container);
        mHost.until(() -> mHost.current() instanceof AddToBasketActivity);
    }

    private String text(int id) {
        TextView view = (TextView) mHost.current().findViewById(id);
        // Returns "" when the view is absent so that conditions such as "1".equals(text(...)) stay
        // false instead of throwing.
        return view == null ? "" : view.getText().toString();
    }

    private void addToBasket(String product, String option) {
        pressAdd(product);
        // A null option is for products with no option rows, e.g. School dinners.
        if (option != null) {
            mHost.clickInRow(option, R.id.radio);
        }
        mHost.click(R.id.addToBasket);
        // The app leaves the add screen either back to Payments or to a dialog activity.
        mHost.until(() -> !(mHost.current() instanceof AddToBasketActivity));
        // The dialog activity covers the product rows, so it is finished so that the next pressAdd
        // can find them.
        if (mHost.current() instanceof SinglePaneDialogActivity) {
            mHost.current().finish();
            mHost.settle();
        }
    }

    private void search(String query) {
        mHost.type(R.id.search, query);
        mHost.settle();
    }

    @Test
    public void browseFilterSearchAndReadAProduct() {
        openPayments();
        // Each string is one row's texts in order, e.g. the category heading followed by its first
        // product.
        assertShows("[Overdue payments] [School dinners (January)]", "[Payments due shortly] [Science Museum trip]",
                "[Part paid products] [Ski trip]", "[Uniform] [School jumper] [For: Ben Parent] [£15.00] [Add]");
        // Only Ben's products show; the other school's "Art pack" must not.
        assertFalse("Amy's school's products wait for her connection", mHost.describe().contains("Art pack"));

        // Tapping a product's icon opens an alert holding its description; trim drops surrounding
        // whitespace.
        mHost.clickInRow("School jumper", R.id.productIcon);
        assertEquals("Navy V-neck jumper with the school crest.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().trim());
        // Back closes the alert without leaving Payments.
        mHost.back();
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertTrue(mHost.current() instanceof PaymentsActivity);

        // the category's Sort menu item (its action view is laid out only when the toolbar is)
        Menu trips = ((Toolbar) mHost.inRow("Trips", R.id.toolbar)).getMenu();
        assertTrue(trips.findItem(R.id.sort).isVisible());
        trips.performIdentifierAction(R.id.sort, 0);
        // After sorting, Ski trip becomes the first row under the Trips heading.
        assertShows("[Trips] [Ski trip]");

        // Tapping Uniform once sets one filter: Ski trip disappears and the filter badge reads 1;
        // tapping it again removes the filter.
        mHost.clickMenu(android.R.id.home);
        mHost.clickText("Uniform");
        mHost.until(() -> shows("[School jumper]") && !shows("Ski trip") && "1".equals(text(R.id.filterBadge)));
        mHost.clickText("Uniform");
        mHost.until(() -> shows("[Ski trip]"));

        // "trip" matches both trip products but not the jumper.
        search("trip");
        mHost.until(() -> shows("[Science Museum trip]") && shows("[Ski trip]") && !shows("School jumper"));
        search("jumper");
        mHost.until(() -> shows("[School jumper]") && !shows("Ski trip"));
        // the school's logo, downloaded in the background, shows once the row is shown again
        assertEquals(View.VISIBLE, mHost.inRow("School jumper", R.id.schoolIcon).getVisibility());
        // A query matching nothing shows the empty-shop message.
        search("kayak");
        assertShows(mHost.current().getString(R.string.noItemsInShop));
    }

    @Test
    public void aLogoThatIsNotAnImageIsLeftOut() {
        ShadowBitmapFactory.setAllowInvalidImageData(false); // as on a device, an error page decodes to no image
        for (SchoolState.StoredFile file : SchoolServer.get().getState().files) {
            // Only this logo is changed: its image data is cleared and an HTML body set in its
            // place.
            if (file.name.equals("logo-102.png")) {
                file.base64 = null;
                file.text = "<html>Service unavailable</html>";
            }
        }
        // A copy-on-write list, as the handler may add from background threads while the test
        // thread reads it.
        List<Throwable> crashes = new java.util.concurrent.CopyOnWriteArrayList<>();
        // Catches exceptions thrown on other threads, which would otherwise never fail the test.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        openPayments();
        assertShows("[School jumper] [For: Ben Parent]");
        // The default handler is reset before asserting, so a failure here does not leave it set;
        // printing the list shows any crash in the message.
        Thread.setDefaultUncaughtExceptionHandler(null);
        assertEquals("[]", crashes.toString());
    }

    @Test
    public void addToBasketRefusesABadChoiceAndJoinsAWaitingList() {
        openPayments();
        pressAdd("School jumper");
        // With no option chosen the app refuses with a toast.
        mHost.click(R.id.addToBasket);
        assertEquals(mHost.current().getString(R.string.chooseAnOption), ShadowToast.getTextOfLatestToast());
        // Medium is refused as out of stock, and nothing reaches the server basket.
        mHost.clickInRow("Medium", R.id.radio);
        mHost.click(R.id.addToBasket);
        assertEquals(mHost.current().getString(R.string.outOfStock), ShadowToast.getTextOfLatestToast());
        assertTrue(mBasket.isEmpty());

        mHost.clickInRow("Small", R.id.radio);
        // Add raises the quantity to 2, so the stored price is 2 × £15.00 = 30.0.
        mHost.click(R.id.add);
        mHost.click(R.id.addToBasket);
        mHost.until(() -> mBasket.size() == 1);
        assertEquals("{p-jumper, p-jumper-s, 5002, 2, 30.0}", String.format("{%s, %s, %s, %s, %s}", mBasket.get(0).get("productId").getAsString(),
                mBasket.get(0).get("selectedOptionId").getAsString(), mBasket.get(0).get("studentId").getAsString(),
                mBasket.get(0).get("quantityInCart"), mBasket.get(0).get("price")));

        // back in payments, the part-paid products show once
        mHost.until(() -> mHost.current() instanceof SinglePaneDialogActivity);
        assertShows("[Part paid products]", "[Ski trip] [For: Ben Parent]");
        mHost.current().finish();
        mHost.settle();
        // The basket badge counts items, here the jumper's quantity of 2.
        mHost.until(() -> "2".equals(text(R.id.basketBadge)));

        pressAdd("Science Museum trip");
        // For this product the add button reads as joining the waiting list.
        assertEquals(mHost.current().getString(R.string.joinTheWaitingList), text(R.id.addToBasket));
        mHost.click(R.id.addToBasket);
        mHost.until(() -> mHost.current() instanceof PaymentsActivity);
        // the rows drawn again as Payments starts again; under the part-paid dialog they may not be
        assertShows("[School jumper] [For: Ben Parent] [2 in basket]");
        assertEquals(mHost.current().getString(R.string.youAreOnTheWaitingList), ShadowToast.getTextOfLatestToast());
        // The server records the product, the student and account 1 on the waiting list.
        assertEquals("[{\"productId\":\"p-museum\",\"studentId\":\"5002\",\"accountId\":1}]", SchoolServer.get().getState().waitingList.toString());

        // instalments: the next one is ticked, £100.00 of the £200.00 left to pay
        pressAdd("Ski trip");
        // Only the next instalment is ticked, so the shown price is £100.00.
        assertEquals("£100.00", text(R.id.price));
        mHost.click(R.id.addToBasket);
        // The second basket entry is priced at that one instalment.
        mHost.until(() -> mBasket.size() == 2 && mBasket.get(1).get("price").getAsFloat() == 100f);
    }

    @Test
    public void editAQuantityAndRemoveAnItemWithTheBasketFollowing() {
        openPayments();
        // The jumper costs £15.00 and dinners £42.00, giving 2 items for £57.00.
        addToBasket("School jumper", "Small");
        addToBasket("School dinners (January)", null);
        // Tab position 2 shows the basket totals.
        mHost.clickTab(2);
        mHost.until(() -> "2 £57.00".equals(text(R.id.itemsInBasket) + " " + text(R.id.basketPrice)));

        ((TextView) mHost.inRow("For Ben Parent with option Small", R.id.quantity)).setText("3");
        // Quantity 3 gives 4 items and 3 × £15.00 + £42.00 = £87.00.
        mHost.until(() -> "4 £87.00".equals(text(R.id.itemsInBasket) + " " + text(R.id.basketPrice)));
        // more than the stock is refused and the quantity shown again, each time; as is a number too long
        for (int i = 0; i < 2; i++) {
            ((TextView) mHost.inRow("For Ben Parent with option Small", R.id.quantity)).setText("9");
            // Waits until the shown quantity is put back to 3; the loop checks the reset happens
            // on a second attempt too.
            mHost.until(() -> "3".equals(((TextView) mHost.inRow("For Ben Parent with option Small", R.id.quantity)).getText().toString()));
        }
        ((TextView) mHost.inRow("For Ben Parent with option Small", R.id.quantity)).setText("99999999999");
        // An 11-digit number is put back at once, so it is checked without waiting.
        assertEquals("3", ((TextView) mHost.inRow("For Ben Parent with option Small", R.id.quantity)).getText().toString());

        mHost.clickInRow("For Ben Parent", R.id.delete);
        // button1 is the dialog's positive button, confirming the removal.
        mHost.click(android.R.id.button1);
        // Removing the £42.00 dinners leaves 3 jumpers at £45.00.
        mHost.until(() -> "3 £45.00".equals(text(R.id.itemsInBasket) + " " + text(R.id.basketPrice)));
        // Both the badge and the server's basket must follow the removal.
        mHost.until(() -> "3".equals(text(R.id.basketBadge)) && mBasket.size() == 1);
        assertEquals("p-jumper 3 45.0", mBasket.get(0).get("productId").getAsString() + " " + mBasket.get(0).get("quantityInCart") + " " + mBasket.get(0).get("price"));
    }
}
