package uk.co.garnolia.garnolia;

import android.content.Intent;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import uk.co.garnolia.garnolia.stubs.CardGateway;
import uk.co.garnolia.garnolia.stubs.SchoolServer;
import uk.co.garnolia.garnolia.ui.common.activity.SinglePaneDialogActivity;
import uk.co.garnolia.garnolia.ui.home.HomeActivity;
import uk.co.garnolia.garnolia.ui.payments.balances.BalanceActivity;
import uk.co.garnolia.garnolia.ui.payments.checkout.CheckoutActivity;
import uk.co.garnolia.garnolia.ui.payments.common.utils.ActiveFilters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Balances: Ben's balance product opens the balance screen from Payments; a top-up goes into the basket (an amount
 * outside what the app allows refused) and, once paid at checkout, is credited and listed with the transactions; and
 * the low-balance reminder is changed, kept on the stand-in server and shown again. The device is French (space
 * grouping, comma decimals): the prices stay in pounds and pence.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "fr-rFR-h2000dp")
public class BalanceTest {
    private final AppHost mHost = new AppHost();
    /**
     * The list held in the server state when the test starts; the checks read what the app adds to
     * it without fetching anything.
     */
    private final List<JsonObject> mBasket = SchoolServer.get().getState().basketItems;


    private String text(int id) {
        TextView view = (TextView) mHost.current().findViewById(id);
        // An absent view reads as "" so that polling with until() keeps waiting instead of failing
        // with a cast or null error.
        return view == null ? "" : view.getText().toString();
    }

    private void openBalance() {
        ActiveFilters.clear(); // the app's statics outlive the end of AppHost's process: a new one has no filters
        mHost.logInToHome();
        mHost.until(() -> mHost.current() instanceof HomeActivity);
        mHost.click(R.id.menuPayments);
        mHost.until(() -> mHost.describe().contains("Ben's dinner money"));
        mHost.clickInRow("Ben's dinner money", R.id.payButton);
        mHost.until(() -> mHost.current() instanceof BalanceActivity);
    }

    private JsonObject reminderOnServer() {
        for (JsonObject product : SchoolServer.get().getState().products) {
            // The balance product is found by the balance it is linked to, not by its own id.
            if ("bal-5002".equals(SchoolServer.str(product, "linkedToBalance"))) {
                return product.getAsJsonObject("reminder");
            }
        }
        throw new AssertionError("no balance bal-5002");
    }

    /** One run of the app: the shop lists a balance product once a run (the app's product statics outlive a test). */
    @Test
    public void historyReminderAndTopUp() {
        openBalance();
        mHost.until(() -> mHost.describe().contains("[Lunches]") && mHost.describe().contains("[Online top-up]"));
        assertTrue(mHost.describe(), mHost.describe().contains("[£3.50]") && mHost.describe().contains("[£12.50]"));

        // The starting minimum of £5.00 arrives after the screen opens, so it is polled rather
        // than asserted.
        mHost.until(() -> "£5.00".equals(text(R.id.minimumBalance)));

        mHost.type(R.id.minimumBalance, "£1.00");
        mHost.click(R.id.updateFrequency);
        // £1.00 is refused with a floor of £2.00, not the current £5.00, and the amount is shown
        // in pounds even on the French device.
        assertEquals("Must be higher than £2.00", ((TextView) mHost.current().findViewById(R.id.minimumBalance)).getError().toString());

        mHost.type(R.id.minimumBalance, "£7.50");
        mHost.clickInRow("Monthly", R.id.radio);
        mHost.click(R.id.updateFrequency);
        // After picking "Monthly", the server holds frequency 3. Comparing 7.5f exactly is sound
        // because 7.5 is exact in binary floating point.
        mHost.until(() -> reminderOnServer().get("frequency").getAsInt() == 3 && reminderOnServer().get("minimumBalance").getAsFloat() == 7.5f);
        mHost.until(() -> mHost.current().getString(R.string.reminderFrequencyUpdated).equals(ShadowToast.getTextOfLatestToast()));

        mHost.current().finish();
        mHost.settle();
        // Unless the pop-up is closed, the row click below would land on it instead of on
        // Payments.
        if (mHost.current() instanceof SinglePaneDialogActivity) { // the part-paid products pop up over Payments
            mHost.current().finish();
            mHost.settle();
        }
        mHost.clickInRow("Ben's dinner money", R.id.payButton);
        mHost.until(() -> mHost.current() instanceof BalanceActivity);
        mHost.until(() -> "£7.50".equals(text(R.id.minimumBalance)));
        assertTrue(((RadioButton) mHost.inRow("Monthly", R.id.radio)).isChecked());

        // Typed digits are read as pence, so 150000 shows as £1,500.00, with comma grouping
        // despite the French locale.
        mHost.type(R.id.price, "150000");
        assertEquals("£1,500.00", text(R.id.price));
        mHost.click(R.id.addToBasket);
        // The cap is £100.00. A refused amount leaves the basket empty.
        assertEquals(mHost.current().getString(R.string.theAmountMustBeMoreThanNothingAndAtMostS, "£100.00"), ShadowToast.getTextOfLatestToast());
        assertTrue(mBasket.isEmpty());

        mHost.type(R.id.price, "2000");
        mHost.click(R.id.addToBasket);
        mHost.until(() -> mBasket.size() == 1);
        // 2000 pence becomes one item at 20.0 for student 5002 under the balance product's id.
        assertEquals("{p-ben-balance, 5002, 1, 20.0}", String.format("{%s, %s, %s, %s}", mBasket.get(0).get("productId").getAsString(),
                mBasket.get(0).get("studentId").getAsString(), mBasket.get(0).get("quantityInCart"), mBasket.get(0).get("price")));
        mHost.until(() -> !(mHost.current() instanceof BalanceActivity));

        // Until this call the gateway declines, so the payment below would fail.
        CardGateway.setPaying(true);
        mHost.current().startActivity(new Intent(mHost.current(), CheckoutActivity.class));
        mHost.settle();
        mHost.click(R.id.proceedToPayment);
        mHost.until(() -> mHost.describe().contains("[Family Visa]"));
        ((EditText) mHost.inRow("Family Visa", R.id.cv2)).setText("123");
        mHost.clickInRow("Family Visa", R.id.pay);
        mHost.until(() -> mHost.current().findViewById(R.id.finish) != null);
        mHost.click(R.id.finish);
        mHost.clickInRow("Ben's dinner money", R.id.payButton);
        // £23.50 is the £3.50 seen earlier plus the £20.00 top-up.
        mHost.until(() -> mHost.current() instanceof BalanceActivity && mHost.describe().contains("[£20.00]") && mHost.describe().contains("[£23.50]"));
    }
}
