package uk.co.garnolia.garnolia.stubs;

import com.google.gson.JsonObject;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import uk.co.garnolia.garnolia.stubs.SchoolServer.Access;
import uk.co.garnolia.garnolia.stubs.SchoolServer.Failure;

import static uk.co.garnolia.garnolia.stubs.SchoolServer.str;

/**
 * Stands in for the card gateway (PayPoint): its cardlock {@code POST /cardlock/createToken {publishableId, pan, cv2}},
 * which turns a card number that passes the Luhn check into a token, and the card payments the school's server asks
 * of it. It declines every payment until a test's own call {@link #setPaying(boolean)} sets it to pay.
 */
public final class CardGateway {

    private static volatile boolean sPaying;
    private static final Map<String, String> sPans = new HashMap<>();

    private CardGateway() {
    }

    /** a test's own call: whether the gateway pays (true) or declines (false, as it starts) */
    public static void setPaying(boolean paying) {
        sPaying = paying;
    }

    static void register(SchoolServer server) {
        server.route("POST", "/cardlock/createToken", Access.GUEST, call -> {
            String pan = str(call.json, "pan");
            if (!"demo".equals(str(call.json, "publishableId")) || !luhn(pan)) {
                throw new Failure("Invalid card number");
            }
            String token = "t" + UUID.randomUUID().toString().substring(0, 8);
            sPans.put(token, pan);
            JsonObject reply = new JsonObject();
            reply.addProperty("token", token);
            return reply;
        });
    }

    /** the masked number of a card the gateway knows, or null */
    static String maskedPan(String token) {
        String pan = sPans.get(token);
        return pan == null ? null : "************" + pan.substring(pan.length() - 4);
    }

    /** Takes a payment from a card, or declines it. */
    static void charge(String cv2, float amount) throws Failure {
        if (!cv2.matches("\\d{3,4}")) {
            throw new Failure("Wrong security code");
        }
        if (!sPaying) {
            throw new Failure(402, String.format("The card was declined (£%.2f)", amount));
        }
    }

    private static boolean luhn(String pan) {
        if (!pan.matches("\\d{12,19}")) {
            return false;
        }
        int sum = 0;
        for (int i = 0; i < pan.length(); i++) {
            int digit = pan.charAt(pan.length() - 1 - i) - '0';
            sum += i % 2 == 1 ? (digit * 2 > 9 ? digit * 2 - 9 : digit * 2) : digit;
        }
        return sum % 10 == 0;
    }
}
