package uk.co.garnolia.garnolia.stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.UUID;

import uk.co.garnolia.garnolia.stubs.SchoolServer.Access;
import uk.co.garnolia.garnolia.stubs.SchoolServer.Call;
import uk.co.garnolia.garnolia.stubs.SchoolServer.Failure;

import static uk.co.garnolia.garnolia.stubs.SchoolServer.str;

/**
 * Stands in for the school server's pluspay checkout and orders (PaymentInteractor, OrderInteractor): the payment
 * methods, the card session and each parent's saved cards, paying the basket by saved card or new card (through the
 * {@link CardGateway} stand-in), by PayPal (through the {@link PayPal} stand-in, its status polled), by pay-cash (an
 * unpaid order with its barcode) or at zero value. Checkout turns the parent's basket into an order with its total
 * and empties the basket; an order is paid only when the billing stand-in pays, and a paid top-up is credited to its
 * child's balance. Then the order history and receipts.
 */
final class CheckoutCommands {

    private static final String PLUSPAY = "/api/v1.0/pluspay";

    private CheckoutCommands() {
    }

    static void register(SchoolServer server) {
        SchoolState state = server.getState();

        server.route("GET", PLUSPAY + "/cart/self/payment_methods", Access.SESSION, call -> {
            JsonArray methods = new JsonArray();
            for (String id : new String[]{"PAYPOINT_CARD", "PAYPAL_EXPRESS", "PAYPOINT_PAYCASH"}) {
                JsonObject method = new JsonObject();
                method.addProperty("id", id);
                method.addProperty("available", true);
                methods.add(method);
            }
            return methods;
        });

        server.route("GET", PLUSPAY + "/gateway/paypoint/details", Access.SESSION, call -> {
            JsonObject details = new JsonObject();
            details.addProperty("paypalApiUrl", server.getBaseUrl());
            details.addProperty("paypointApiUrl", server.getBaseUrl());
            details.addProperty("publishableId", "demo");
            return details;
        });

        server.route("GET", PLUSPAY + "/gateway/paypoint/card/get_session_token", Access.SESSION, call -> {
            JsonObject session = new JsonObject();
            session.addProperty("sessionToken", UUID.randomUUID().toString());
            return session;
        });

        server.route("GET", PLUSPAY + "/gateway/paypoint/card/cards", Access.SESSION, call -> {
            JsonArray cards = new JsonArray();
            for (JsonObject card : state.savedCards) {
                if (card.get("accountId").getAsInt() == call.account.id) {
                    cards.add(card);
                }
            }
            return cards;
        });

        server.route("POST", PLUSPAY + "/gateway/paypoint/card/purchase/saved_card", Access.SESSION, call -> {
            for (JsonObject card : state.savedCards) {
                if (card.get("accountId").getAsInt() == call.account.id
                        && str(card.getAsJsonObject("card"), "cardToken").equals(call.param("cardToken"))) {
                    CardGateway.charge(call.param("cv2"), total(state, call));
                    return pay(state, order(state, call, "PAYPOINT_CARD", "paid"));
                }
            }
            throw new Failure("No such saved card");
        });

        server.route("POST", PLUSPAY + "/gateway/paypoint/card/purchase/new_card", Access.SESSION, call -> {
            String maskedPan = CardGateway.maskedPan(call.param("token"));
            String expiry = call.param("expiryDate");
            if (maskedPan == null || !expiry.matches("(0[1-9]|1[0-2])\\d\\d")) {
                throw new Failure("Unknown card or expiry date");
            }
            LocalDate expires = LocalDate.of(2000 + Integer.parseInt(expiry.substring(2)), Integer.parseInt(expiry.substring(0, 2)), 1).plusMonths(1);
            if (!expires.isAfter(LocalDate.now())) {
                throw new Failure("The card has expired");
            }
            CardGateway.charge(call.param("cv2"), total(state, call));
            if (call.json.has("storeCard") && call.json.get("storeCard").getAsBoolean()) {
                JsonObject card = new JsonObject();
                card.addProperty("cardToken", call.param("token"));
                card.addProperty("cardHolderName", call.param("cardHolderName"));
                card.addProperty("cardNickname", call.param("cardHolderName"));
                card.addProperty("maskedPan", maskedPan);
                JsonObject date = new JsonObject();
                date.addProperty("date", expires.minusDays(1) + " 00:00:00.000000");
                date.addProperty("timezone_type", "3");
                card.add("expiryDate", date);
                JsonObject saved = new JsonObject();
                saved.addProperty("accountId", call.account.id);
                saved.addProperty("paymentClass", "card");
                saved.add("card", card);
                state.savedCards.add(saved);
            }
            return pay(state, order(state, call, "PAYPOINT_CARD", "paid"));
        });

        server.route("POST", PLUSPAY + "/cart/self/checkout", Access.SESSION, call -> {
            String method = call.param("paymentMethod");
            JsonObject reply = new JsonObject();
            if ("ZERO_VALUE".equals(method)) {
                if (total(state, call) > 0.005) {
                    throw new Failure("The basket is not free");
                }
                reply.addProperty("orderId", str(pay(state, order(state, call, method, "paid")), "_id"));
            } else if ("PAYPOINT_PAYCASH".equals(method)) {
                JsonObject order = order(state, call, method, "unpaid");
                order.addProperty("barcode", String.format("9826%016d", state.orders.size()));
                reply.addProperty("orderId", str(order, "_id"));
                reply.addProperty("barcode", str(order, "barcode"));
            } else if ("PAYPAL_EXPRESS".equals(method)) {
                JsonObject order = order(state, call, method, "pending");
                order.addProperty("transactionId", "tx-" + str(order, "_id"));
                reply.addProperty("token", "EC-" + str(order, "_id"));
                reply.addProperty("orderId", str(order, "_id"));
                reply.addProperty("transactionId", str(order, "transactionId"));
                reply.addProperty("url", server.getBaseUrl() + "/paypal/approve?tx=" + str(order, "transactionId"));
            } else {
                throw new Failure("Unknown payment method");
            }
            return reply;
        });

        server.route("GET", PLUSPAY + "/transactions/([^/]+)/status", Access.SESSION, call -> {
            for (JsonObject order : state.orders) {
                if (order.get("accountId").getAsInt() == call.account.id && str(order, "transactionId").equals(call.pathParams.get(0))) {
                    if ("pending".equals(str(order, "status")) && PayPal.isApproved()) {
                        pay(state, order);
                    }
                    JsonObject status = new JsonObject();
                    status.addProperty("status", "paid".equals(str(order, "status")) ? "COMPLETE" : "PENDING");
                    status.addProperty("orderId", str(order, "_id"));
                    return status;
                }
            }
            throw new Failure(404, "No such transaction");
        });

        server.route("GET", PLUSPAY + "/orders", Access.SESSION, call -> {
            JsonArray orders = new JsonArray();
            for (int i = state.orders.size() - 1; i >= 0; i--) {
                if (state.orders.get(i).get("accountId").getAsInt() == call.account.id) {
                    orders.add(state.orders.get(i));
                }
            }
            return orders;
        });

        server.route("GET", PLUSPAY + "/orders/([^/]+)", Access.SESSION, call -> order(state, call));

        server.route("GET", PLUSPAY + "/orders/([^/]+)/email_receipt", Access.SESSION, call -> {
            JsonObject order = order(state, call);
            StringBuilder text = new StringBuilder();
            for (JsonElement line : order.getAsJsonArray("products")) {
                text.append(String.format("%s x%d £%.2f%n", str(line.getAsJsonObject(), "name"),
                        line.getAsJsonObject().get("quantity").getAsInt(), line.getAsJsonObject().get("price").getAsFloat()));
            }
            text.append(String.format("Total £%.2f (%s)", order.get("price").getAsFloat(), str(order, "status")));
            state.outbox.add(new SchoolState.Mail(call.param("email"), "Receipt for order " + str(order, "_id"), text.toString()));
            return null;
        });
    }

    /** the parent's order named in the path */
    private static JsonObject order(SchoolState state, Call call) throws Failure {
        for (JsonObject order : state.orders) {
            if (order.get("accountId").getAsInt() == call.account.id && str(order, "_id").equals(call.pathParams.get(0))) {
                return order;
            }
        }
        throw new Failure(404, "No such order");
    }

    /** what the parent's basket costs */
    private static float total(SchoolState state, Call call) {
        float total = 0;
        for (JsonObject item : state.basketItems) {
            if (item.get("accountId").getAsInt() == call.account.id) {
                total += item.get("price").getAsFloat();
            }
        }
        return Math.round(total * 100) / 100f;
    }

    /** Turns the parent's basket into an order (its lines Product-shaped, with their instalments) and empties the basket. */
    private static JsonObject order(SchoolState state, Call call, String method, String status) throws Failure {
        JsonArray lines = new JsonArray();
        boolean consentRequired = false;
        for (JsonObject item : state.basketItems) {
            if (item.get("accountId").getAsInt() != call.account.id) {
                continue;
            }
            JsonObject line = new JsonObject();
            for (JsonObject product : state.products) {
                if (str(product, "_id").equals(str(item, "productId"))) {
                    consentRequired |= product.has("consentRequired") && product.get("consentRequired").getAsBoolean();
                    if (product.has("instalments")) {
                        line.add("instalments", new com.google.gson.JsonParser().parse(product.get("instalments").toString()));
                        for (JsonElement instalment : line.getAsJsonArray("instalments")) {
                            PaymentsCommands.resolveDates(instalment.getAsJsonObject());
                        }
                    }
                }
            }
            line.addProperty("_id", str(item, "productId"));
            line.addProperty("name", str(item, "name"));
            line.addProperty("price", item.get("price").getAsFloat());
            line.addProperty("quantity", item.get("quantityInCart").getAsInt());
            line.addProperty("schoolName", str(item, "schoolName"));
            line.addProperty("categoryId", item.get("categoryId").getAsInt());
            line.add("selectedOptionString", item.get("selectedOptionName"));
            line.addProperty("selectedOptionId", str(item, "selectedOptionId"));
            line.addProperty("totalPaidForThisOrder", 0f);
            JsonObject child = new JsonObject();
            child.addProperty("id", str(item, "studentId"));
            child.addProperty("name", str(item, "studentName"));
            JsonArray children = new JsonArray();
            children.add(child);
            line.add("children", children);
            lines.add(line);
        }
        if (lines.size() == 0) {
            throw new Failure("The basket is empty");
        }
        if (consentRequired && !(call.json.has("parentalConsent") && call.json.get("parentalConsent").getAsBoolean())) {
            throw new Failure("Basket contains items which require parental consent");
        }
        JsonObject order = new JsonObject();
        order.addProperty("_id", "o" + UUID.randomUUID().toString().substring(0, 8));
        order.addProperty("accountId", call.account.id);
        order.addProperty("price", total(state, call));
        order.addProperty("orderTs", now());
        order.addProperty("status", status);
        order.addProperty("paymentMethod", method);
        order.add("giftAid", call.json.get("giftAid"));
        order.add("products", lines);
        state.orders.add(order);
        state.basketItems.removeIf(item -> item.get("accountId").getAsInt() == call.account.id);
        return order;
    }

    /** the time now as yyyy-MM-dd'T'HH:mm:ss, a form the app's ActivityUtils.getDate reads */
    private static String now() {
        return LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss"));
    }

    /** Tops up a child's balance product by a paid amount, its transaction first in the history. */
    private static void credit(JsonObject balance, float amount) {
        float total = Math.round((balance.get("currentBalance").getAsFloat() + amount) * 100) / 100f;
        balance.addProperty("currentBalance", total);
        JsonObject transaction = new JsonObject();
        transaction.addProperty("date", now());
        transaction.addProperty("type", 3);
        transaction.addProperty("amount", amount);
        transaction.addProperty("productName", "Online top-up");
        transaction.addProperty("balance", total);
        JsonArray transactions = new JsonArray();
        transactions.add(transaction);
        transactions.addAll(balance.getAsJsonArray("transactions"));
        balance.add("transactions", transactions);
    }

    /** Marks the order paid and applies the payment: each product's amount paid by the parent, its stock. */
    private static JsonObject pay(SchoolState state, JsonObject order) {
        order.addProperty("status", "paid");
        for (JsonElement element : order.getAsJsonArray("products")) {
            JsonObject line = element.getAsJsonObject();
            line.addProperty("totalPaidForThisOrder", line.get("price").getAsFloat());
            line.addProperty("totalPaid", line.get("price").getAsFloat());
            for (JsonObject product : state.products) {
                if (str(product, "_id").equals(str(line, "_id"))) {
                    JsonObject paidBy = product.has("paidBy") ? product.getAsJsonObject("paidBy") : new JsonObject();
                    String account = order.get("accountId").getAsString();
                    paidBy.addProperty(account, (paidBy.has(account) ? paidBy.get(account).getAsFloat() : 0) + line.get("price").getAsFloat());
                    product.add("paidBy", paidBy);
                    if (product.has("linkedToBalance")) {
                        credit(product, line.get("price").getAsFloat());
                    }
                    int quantity = line.get("quantity").getAsInt();
                    if (product.has("stock")) {
                        product.addProperty("stock", product.get("stock").getAsInt() - quantity);
                    }
                    for (JsonElement option : product.has("options") ? product.getAsJsonArray("options") : new JsonArray()) {
                        for (JsonElement value : option.getAsJsonObject().getAsJsonArray("optionValues")) {
                            if (str(value.getAsJsonObject(), "_id").equals(str(line, "selectedOptionId"))) {
                                value.getAsJsonObject().addProperty("stock", value.getAsJsonObject().get("stock").getAsInt() - quantity);
                            }
                        }
                    }
                }
            }
        }
        return order;
    }
}
