/*
 * Drives the checkout through five payment routes (saved card, new card, PayPal, cash and a
 * zero-value basket) and checks each result in SchoolServer's state: the orders list, the basket
 * and the outbox. Every test first puts one basket line on the server through checkout(), which
 * logs in and opens PaymentsActivity and then CheckoutActivity. The card and PayPal tests call
 * CardGateway.setPaying or PayPal.setApproving themselves. A status() of "none" before that call
 * shows that the refused attempt created no order. status() reads only the newest order, and the
 * cash test goes on to the order history and the emailed receipt.
 */
package uk.co.garnolia.garnolia;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;

import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.text.DateFormat;
import java.util.Date;
import java.util.List;

import uk.co.garnolia.garnolia.stubs.CardGateway;
import uk.co.garnolia.garnolia.stubs.PayPal;
import uk.co.garnolia.garnolia.stubs.SchoolServer;
import uk.co.garnolia.garnolia.ui.payments.checkout.CheckoutActivity;
import uk.co.garnolia.garnolia.ui.payments.history.BarcodeActivity;
import uk.co.garnolia.garnolia.ui.payments.history.OrderHistoryActivity;
import uk.co.garnolia.garnolia.ui.payments.results.PaymentsActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Checkout and order history against the stand-in server and its billing stand-ins (card gateway, PayPal), which
 * refuse to pay until the test's own call sets them to pay.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp")
public class CheckoutTest {
    /**
     * JUnit builds a new instance of the test class for each test method, so each test gets its
     * own host and its own reads of the server state.
     */
    private final AppHost mHost = new AppHost();
    /**
     * Fetched when the test instance is built and read after each payment by status() and the
     * price, barcode and paymentMethod checks.
     */
    private final List<JsonObject> mOrders = SchoolServer.get().getState().orders;


    /**
     * Matches a plain substring of mHost.describe(), so the bracketed strings the tests pass, such
     * as "[Family Visa] [************1111] [05-2029]", must match that description's brackets,
     * spacing and order exactly.
     */
    private boolean shows(String text) {
        return mHost.describe().contains(text);
    }

    /** Puts a line in the parent's basket on the server, logs in and opens the checkout from the fetched basket. */
    private void checkout(String productId, String name, float price) {
        // The "_id" is "b-" plus the product id, so calling checkout twice with one product would
        // add two lines with the same _id; priceEach and price are equal because quantityInCart is
        // 1.
        JsonObject item = new JsonObject();
        item.addProperty("_id", "b-" + productId);
        item.addProperty("accountId", 1);
        item.addProperty("productId", productId);
        item.addProperty("name", name);
        item.addProperty("quantityInCart", 1);
        item.addProperty("priceEach", price);
        item.addProperty("price", price);
        item.addProperty("schoolId", "102");
        item.addProperty("schoolName", "Garnolia High School");
        item.addProperty("studentId", "5002");
        item.addProperty("studentName", "Ben Parent");
        item.addProperty("categoryId", 17);
        item.addProperty("status", "active");
        // The line is added to the server state before login, so the app only sees it when it
        // fetches the basket, not through its own add-to-basket path.
        SchoolServer.get().getState().basketItems.add(item);
        mHost.logInToHome();
        mHost.current().startActivity(new Intent(mHost.current(), PaymentsActivity.class));
        mHost.settle();
        mHost.current().startActivity(new Intent(mHost.current(), CheckoutActivity.class));
        mHost.settle();
        // The wait ends only on the checkout screen once the product name is shown, which means
        // the fetched basket has reached the summary.
        mHost.until(() -> mHost.current() instanceof CheckoutActivity && shows(name));
    }

    /**
     * Returns "none" while the list is empty, otherwise the "status" of the last order; the tests
     * compare it with "none", "paid" and "unpaid".
     */
    private String status() {
        return mOrders.isEmpty() ? "none" : mOrders.get(mOrders.size() - 1).get("status").getAsString();
    }

    @Test
    public void payBySavedCardOnceTheGatewayPays() {
        checkout("p-museum", "Science Museum trip", 25f);
        mHost.click(R.id.proceedToPayment);
        mHost.until(() -> shows("[Family Visa] [************1111] [05-2029]"));
        // back to the summary and on to the payment, tapped twice; after a rotation Back returns to the summary
        mHost.click(R.id.orderSummary);
        mHost.click(R.id.enterPayment);
        mHost.click(R.id.enterPayment);
        mHost.rotate();
        mHost.back();
        assertTrue(mHost.describe(), mHost.current() instanceof CheckoutActivity && !shows("Family Visa"));
        mHost.click(R.id.enterPayment);
        mHost.until(() -> shows("[Family Visa] [************1111] [05-2029]"));
        ((EditText) mHost.inRow("Family Visa", R.id.cv2)).setText("123");
        mHost.clickInRow("Family Visa", R.id.pay);
        // Until setPaying(true) the gateway refuses, so this pay ends in a toast containing
        // "declined". The next two checks show that no order was made and that the basket line was
        // kept.
        mHost.until(() -> ShadowToast.getTextOfLatestToast() != null && ShadowToast.getTextOfLatestToast().contains("declined"));
        assertEquals("none", status());
        assertEquals(1, SchoolServer.get().getState().basketItems.size());

        CardGateway.setPaying(true);
        // The same row is tapped again without retyping, so the CV2 typed before the decline has
        // to still be in that row.
        mHost.clickInRow("Family Visa", R.id.pay);
        mHost.until(() -> "paid".equals(status()) && mHost.current().findViewById(R.id.finish) != null
                && shows("[Science Museum trip for Ben Parent] [Garnolia High School] [£25.00] [Paid] [£25.00]"));
        assertFalse(mHost.describe(), shows("Unpaid"));
        // The one order carries the basket line's price of 25, compared with a 0.001 tolerance
        // because it is read as a float.
        assertEquals(25f, mOrders.get(0).get("price").getAsFloat(), 0.001);
        assertTrue(SchoolServer.get().getState().basketItems.isEmpty());
    }

    @Test
    public void payByNewCardAfterTheAppsOwnCheckAndTheGatewaysDecline() {
        checkout("p-museum", "Science Museum trip", 25f);
        mHost.click(R.id.proceedToPayment);
        mHost.until(() -> mHost.current().findViewById(R.id.newCardCheckBoxContainer) != null);
        mHost.click(R.id.newCardCheckBoxContainer);
        // Fifteen digits: the app's own length check refuses this before any payment call, so the
        // toast is the 16-digit message and status() stays "none".
        mHost.type(R.id.pan, "444433332222111");
        mHost.type(R.id.cv2, "123");
        mHost.type(R.id.cardName, "P Parent");
        mHost.type(R.id.month, "12");
        mHost.type(R.id.year, "2030");
        mHost.click(R.id.payWithNewCard);
        assertEquals(mHost.current().getString(R.string.cardNumberMustBe16Digits), ShadowToast.getTextOfLatestToast());
        assertEquals("none", status());

        // Sixteen digits pass the app's check and reach the gateway, which still declines until
        // setPaying(true) is called.
        mHost.type(R.id.pan, "4444333322221111");
        mHost.click(R.id.payWithNewCard);
        mHost.until(() -> ShadowToast.getTextOfLatestToast() != null && ShadowToast.getTextOfLatestToast().contains("declined"));
        assertEquals("none", status());

        CardGateway.setPaying(true);
        mHost.click(R.id.payWithNewCard);
        mHost.until(() -> "paid".equals(status()) && mHost.current().findViewById(R.id.finish) != null);
    }

    @Test
    public void payByPayPalOnceApproved() throws Exception {
        // Set before checkout so that approval is already in place when the test leaves the web
        // page.
        PayPal.setApproving(true);
        checkout("p-museum", "Science Museum trip", 25f);
        ((CheckBox) mHost.current().findViewById(R.id.paypalCheckBox)).setChecked(true);
        mHost.click(R.id.proceedToPayment);
        mHost.until(() -> mHost.current().findViewById(R.id.webview) != null);
        mHost.leaveWebPage();
        mHost.until(() -> "paid".equals(status()) && mHost.current().findViewById(R.id.finish) != null);
    }

    @Test
    public void payCashThenHistoryShowsTheOrderAndEmailsItsReceipt() {
        checkout("p-museum", "Science Museum trip", 25f);
        // Amount £25.00, paid £0.00, unpaid £25.00. A cash order is created unpaid, so this line
        // differs from a card order's, which ends "[Paid] [£25.00]".
        String unpaidLine = "[Science Museum trip for Ben Parent] [Garnolia High School] [£25.00] [Paid] [£0.00] [Unpaid] [£25.00]";
        ((CheckBox) mHost.current().findViewById(R.id.payCashCheckBox)).setChecked(true);
        mHost.click(R.id.proceedToPayment);
        mHost.until(() -> "unpaid".equals(status()) && mHost.current().findViewById(R.id.barcodeContainer) != null);
        assertTrue(mHost.describe(), mHost.current().findViewById(R.id.barcodeContainer).isShown()
                && shows(unpaidLine));
        String barcode = mOrders.get(0).get("barcode").getAsString();
        // The order's barcode must be exactly twenty digits, and the barcode screen later shows
        // that same string.
        assertTrue(barcode, barcode.matches("\\d{20}"));
        assertTrue(SchoolServer.get().getState().basketItems.isEmpty());

        mHost.current().startActivity(new Intent(mHost.current(), OrderHistoryActivity.class));
        mHost.settle();
        mHost.until(() -> mHost.current() instanceof OrderHistoryActivity && shows("£25.00"));
        // History rows begin with the order's date in the device's short DateFormat followed by ",
        // ", so the expected prefix is built from the current date with that same format.
        assertTrue(mHost.describe(), shows("[" + DateFormat.getDateInstance(DateFormat.SHORT).format(new Date()) + ", "));
        mHost.click(R.id.selectableBackground);
        assertTrue(mHost.describe(), shows(unpaidLine));
        mHost.click(R.id.barcodeContainer);
        assertTrue(mHost.describe(), mHost.current() instanceof BarcodeActivity && shows("[" + barcode + "]"));
        // A bitmap of width above zero shows that a barcode image was actually drawn, not just
        // that the view exists.
        assertTrue(((BitmapDrawable) ((ImageView) mHost.current().findViewById(R.id.barcode)).getDrawable()).getBitmap().getWidth() > 0);
        mHost.click(R.id.background);
        // The email icon is clicked on the view itself, and the receipt's recipient and text are
        // then read from the server's outbox.
        mHost.current().findViewById(R.id.emailIcon).performClick();
        mHost.settle();
        mHost.until(() -> !SchoolServer.get().getState().outbox.isEmpty());
        assertEquals("parent@example.com", SchoolServer.get().getState().outbox.get(0).to);
        assertTrue(SchoolServer.get().getState().outbox.get(0).text.contains("Science Museum trip x1 £25.00"));
    }

    @Test
    public void payAZeroValueBasket() {
        checkout("p-museum", "Science Museum trip", 0f);
        mHost.click(R.id.proceedToPayment);
        mHost.until(() -> "paid".equals(status()) && mHost.current().findViewById(R.id.finish) != null && shows("£0.00"));
        // A zero total needs no gateway: the order is already "paid" with paymentMethod
        // "ZERO_VALUE".
        assertEquals("ZERO_VALUE", mOrders.get(0).get("paymentMethod").getAsString());
    }
}
