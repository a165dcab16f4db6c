package uk.co.garnolia.garnolia.stubs;

import com.google.gson.JsonPrimitive;

import uk.co.garnolia.garnolia.stubs.SchoolServer.Access;

/**
 * Stands in for PayPal Express: the page the app's WebView opens ({@code GET /paypal/approve?tx=}, naming where it sends
 * the payer back: {@code pmx://close?tx=}) and whether PayPal approved a transaction. It approves none (they stay
 * PENDING) until a test's own call {@link #setApproving(boolean)} sets it to pay.
 */
public final class PayPal {

    private static volatile boolean sApproving;

    private PayPal() {
    }

    /** a test's own call: whether PayPal approves the payments (true) or not (false, as it starts) */
    public static void setApproving(boolean approving) {
        sApproving = approving;
    }

    static void register(SchoolServer server) {
        server.route("GET", "/paypal/approve", Access.GUEST, call -> new JsonPrimitive("pmx://close?tx=" + call.param("tx")));
    }

    /** whether the payer approved the transaction */
    static boolean isApproved() {
        // One answer for every transaction here, whatever its id, unlike PayPal, which approves
        // each transaction on its own.
        return sApproving;
    }
}
