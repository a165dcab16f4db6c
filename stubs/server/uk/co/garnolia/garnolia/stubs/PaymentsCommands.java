package uk.co.garnolia.garnolia.stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.time.LocalDate;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

import uk.co.garnolia.garnolia.stubs.SchoolServer.Access;
import uk.co.garnolia.garnolia.stubs.SchoolServer.Call;
import uk.co.garnolia.garnolia.stubs.SchoolServer.Failure;
import uk.co.garnolia.garnolia.stubs.SchoolState.Account;
import uk.co.garnolia.garnolia.stubs.SchoolState.Child;
import uk.co.garnolia.garnolia.stubs.SchoolState.ChildConnection;
import uk.co.garnolia.garnolia.stubs.SchoolState.Organisation;

import static uk.co.garnolia.garnolia.stubs.SchoolServer.str;

/**
 * Stands in for the school server's pluspay shop (ProductsInteractor, FilterInteractor, BasketInteractor): the products
 * each parent may buy (those offered to their connected children), with options, stock, limits per child and instalment
 * plans; the product filters; each parent's basket, whose adding and editing check the child, the option, the stock,
 * the limit per child and the amount; the waiting lists of products out of stock; and each child's balance products
 * (BalanceInteractor): their transactions and their low-balance reminder settings.
 */
final class PaymentsCommands {

    private static final String PLUSPAY = "/api/v1.0/pluspay";
    private static final String[] FREQUENCIES = {"Daily", "Weekly", "Monthly"};
    private static final String[] DATES = {"dueDate", "latestDueDate", "purchaseWindowEndDate", "eventStartDate", "eventEndDate"};

    private PaymentsCommands() {
    }

    static void register(SchoolServer server) {
        SchoolState state = server.getState();

        server.route("GET", PLUSPAY + "/products/changed", Access.SESSION, call -> {
            JsonArray changed = new JsonArray();
            for (JsonObject product : state.products) {
                JsonObject json = productJson(server, call.account, product);
                if (json != null) {
                    JsonObject item = new JsonObject();
                    item.addProperty("product_id", str(json, "_id"));
                    item.addProperty("last_updated", str(json, "lastUpdated"));
                    changed.add(item);
                }
            }
            return changed;
        });

        server.route("GET", PLUSPAY + "/products/search", Access.SESSION, call -> product(server, call.account, call.param("id")));

        server.route("GET", PLUSPAY + "/products/filters", Access.SESSION, call -> {
            Map<String, String> categories = new TreeMap<>();
            Map<String, String> schools = new TreeMap<>();
            for (JsonObject product : state.products) {
                JsonObject json = productJson(server, call.account, product);
                if (json != null) {
                    categories.put(str(json, "categoryId"), str(json, "category"));
                    schools.put(str(json, "school"), str(json, "schoolName"));
                }
            }
            JsonArray filters = new JsonArray();
            filters.add(filter("categories", "Categories", categories));
            filters.add(filter("organisations", "Schools", schools));
            return filters;
        });

        server.route("POST", PLUSPAY + "/products/([^/]+)/waiting_list", Access.SESSION, call -> {
            JsonObject product = product(server, call.account, call.pathParams.get(0));
            child(product, call.param("studentId"));
            if (!flag(product, "waitingList")) {
                throw new Failure("This product has no waiting list");
            }
            if (!flag(product, "stockEnabled") || number(product, "stock") > 0) {
                throw new Failure("This product is in stock: add it to the basket");
            }
            JsonObject entry = new JsonObject();
            entry.addProperty("productId", str(product, "_id"));
            entry.addProperty("studentId", call.param("studentId"));
            entry.addProperty("accountId", call.account.id);
            if (!state.waitingList.contains(entry)) {
                state.waitingList.add(entry);
            }
            return null;
        });

        server.route("GET", PLUSPAY + "/cart/self/items", Access.SESSION, call -> {
            JsonArray items = new JsonArray();
            for (JsonObject item : state.basketItems) {
                if (item.get("accountId").getAsInt() == call.account.id) {
                    items.add(item);
                }
            }
            return items;
        });

        server.route("POST", PLUSPAY + "/cart/self/items", Access.SESSION, call -> {
            JsonObject item = new JsonObject();
            item.addProperty("_id", "b" + UUID.randomUUID().toString().substring(0, 8));
            item.addProperty("accountId", call.account.id);
            fill(state, call, product(server, call.account, call.param("productId")), item, call.param("childId"), call.param("selectedOptionId"));
            state.basketItems.add(item);
            return item;
        });

        server.route("PUT", PLUSPAY + "/cart/self/items/([^/]+)", Access.SESSION, call -> {
            JsonObject item = basketItem(state, call.account, call.pathParams.get(0));
            fill(state, call, product(server, call.account, str(item, "productId")), item, str(item, "studentId"), str(item, "selectedOptionId"));
            return item;
        });

        server.route("DELETE", PLUSPAY + "/cart/self/items/([^/]+)", Access.SESSION, call -> {
            state.basketItems.remove(basketItem(state, call.account, call.pathParams.get(0)));
            return null;
        });

        server.route("GET", PLUSPAY + "/balance/([^/]+)/transactions/([0-9]+)", Access.SESSION, call -> {
            JsonArray transactions = balance(server, call.account, call.pathParams.get(0)).getAsJsonArray("transactions");
            int page = Integer.parseInt(call.pathParams.get(1));
            JsonArray onPage = new JsonArray();
            for (int i = (page - 1) * 20; i >= 0 && i < Math.min(page * 20, transactions.size()); i++) {
                onPage.add(transactions.get(i));
            }
            return onPage;
        });

        server.route("GET", PLUSPAY + "/balance/([^/]+)/reminder", Access.SESSION, call -> reminder(balance(server, call.account, call.pathParams.get(0))));

        server.route("PUT", PLUSPAY + "/balance/([^/]+)/reminder", Access.SESSION, call -> {
            JsonObject balance = balance(server, call.account, call.pathParams.get(0));
            JsonObject reminder = balance.getAsJsonObject("reminder");
            float minimumBalance = number(call.json, "minimumBalance");
            int frequency = FeedCommands.intOf(call.json, "frequency", 0);
            if (minimumBalance < number(reminder, "organisationMinimumBalance")) {
                throw new Failure(String.format("Must be higher than £%.2f", number(reminder, "organisationMinimumBalance")));
            }
            if (frequency < 1 || frequency > FREQUENCIES.length) {
                throw new Failure("No such frequency");
            }
            reminder.addProperty("frequency", frequency);
            reminder.addProperty("minimumBalance", minimumBalance);
            return reminder(balance);
        });
    }

    /**
     * The product as this parent sees it (Product JSON): offered to which of their children, what they have paid,
     * its school, its dates worked out from days from today ("+7"), and a last_updated that changes with any of it.
     *
     * @return null when it is offered to none of the parent's connected children
     */
    private static JsonObject productJson(SchoolServer server, Account account, JsonObject product) {
        SchoolState state = server.getState();
        JsonArray children = new JsonArray();
        for (ChildConnection connection : account.connections) {
            for (JsonElement student : product.getAsJsonArray("students")) {
                Child child = state.child(connection.childId);
                if (connection.status == ChildConnection.CONNECTED && student.getAsString().equals(child.id)) {
                    JsonObject json = new JsonObject();
                    json.addProperty("id", child.id);
                    json.addProperty("name", child.name);
                    children.add(json);
                }
            }
        }
        if (children.size() == 0) {
            return null;
        }
        JsonObject json = new JsonParser().parse(product.toString()).getAsJsonObject();
        json.remove("students");
        json.remove("paidBy");
        json.add("children", children);
        JsonObject paidBy = SchoolServer.obj(product, "paidBy");
        json.addProperty("totalPaid", number(paidBy, "" + account.id));
        Organisation school = state.organisation(str(product, "school"));
        json.addProperty("schoolName", school.name);
        json.addProperty("schoolLogo", FeedCommands.fileUrl(server, "logo-" + school.id + ".png"));
        resolveDates(json);
        if (json.has("instalments")) {
            for (JsonElement instalment : json.getAsJsonArray("instalments")) {
                resolveDates(instalment.getAsJsonObject());
            }
        }
        json.addProperty("lastUpdated", Integer.toHexString(json.toString().hashCode()));
        return json;
    }

    static void resolveDates(JsonObject json) {
        for (String name : DATES) {
            String day = str(json, name);
            if (day.startsWith("+") || day.startsWith("-")) {
                json.addProperty(name, LocalDate.now().plusDays(Long.parseLong(day)) + "T12:00:00");
            }
        }
    }

    /** the product as this parent sees it */
    private static JsonObject product(SchoolServer server, Account account, String id) throws Failure {
        for (JsonObject product : server.getState().products) {
            if (str(product, "_id").equals(id)) {
                JsonObject json = productJson(server, account, product);
                if (json != null) {
                    return json;
                }
            }
        }
        throw new Failure("No such product");
    }

    /** the balance product of this balance id (linkedToBalance) that this parent sees, as stored */
    private static JsonObject balance(SchoolServer server, Account account, String balanceId) throws Failure {
        for (JsonObject product : server.getState().products) {
            if (str(product, "linkedToBalance").equals(balanceId) && productJson(server, account, product) != null) {
                return product;
            }
        }
        throw new Failure("No such balance");
    }

    /** a BalanceFrequency: {frequency, organisationMinimumBalance, minimumBalance, frequencyOptions:[{id, name}]} */
    private static JsonObject reminder(JsonObject balance) {
        JsonObject reminder = new JsonParser().parse(balance.get("reminder").toString()).getAsJsonObject();
        JsonArray options = new JsonArray();
        for (int i = 0; i < FREQUENCIES.length; i++) {
            JsonObject option = new JsonObject();
            option.addProperty("id", i + 1);
            option.addProperty("name", FREQUENCIES[i]);
            options.add(option);
        }
        reminder.add("frequencyOptions", options);
        return reminder;
    }

    /** the product's child {id, name} of this id */
    private static JsonObject child(JsonObject product, String childId) throws Failure {
        for (JsonElement child : product.getAsJsonArray("children")) {
            if (str(child.getAsJsonObject(), "id").equals(childId)) {
                return child.getAsJsonObject();
            }
        }
        throw new Failure("This product is not offered to this child");
    }

    private static JsonObject basketItem(SchoolState state, Account account, String id) throws Failure {
        for (JsonObject item : state.basketItems) {
            if (str(item, "_id").equals(id) && item.get("accountId").getAsInt() == account.id) {
                return item;
            }
        }
        throw new Failure("No such item in the basket");
    }

    /** Checks a basket line (child, option, quantity, stock, limit per child, amount) and writes it into the item. */
    private static void fill(SchoolState state, Call call, JsonObject product, JsonObject item, String childId, String optionId) throws Failure {
        JsonObject child = child(product, childId);
        JsonObject option = null;
        boolean hasOptions = false;
        for (JsonElement productOption : product.has("options") ? product.getAsJsonArray("options") : new JsonArray()) {
            for (JsonElement value : productOption.getAsJsonObject().getAsJsonArray("optionValues")) {
                hasOptions = true;
                if (str(value.getAsJsonObject(), "_id").equals(optionId)) {
                    option = value.getAsJsonObject();
                }
            }
        }
        if (hasOptions && option == null) {
            throw new Failure("Choose an option");
        }
        int quantity = FeedCommands.intOf(call.json, "quantityInCart", 0);
        if (quantity < 1) {
            throw new Failure("The quantity must be at least 1");
        }

        int inBasket = 0;
        int forChild = 0;
        for (JsonObject other : state.basketItems) {
            if (other != item && other.get("accountId").equals(item.get("accountId")) && str(other, "productId").equals(str(product, "_id"))) {
                if (option == null || optionId.equals(str(other, "selectedOptionId"))) {
                    inBasket += other.get("quantityInCart").getAsInt();
                }
                if (childId.equals(str(other, "studentId"))) {
                    forChild += other.get("quantityInCart").getAsInt();
                }
            }
        }
        int stock = (int) number(option == null ? product : option, "stock");
        if (flag(product, "stockEnabled") && inBasket + quantity > stock) {
            throw new Failure(stock - inBasket <= 0 ? "Out of stock" : "Only " + (stock - inBasket) + " left");
        }
        int limitPerChild = (int) number(product, "limitPerChild");
        if (limitPerChild > 0 && forChild + quantity > limitPerChild) {
            throw new Failure("At most " + limitPerChild + " per child");
        }

        // a product paid by instalments takes any amount up to what is left to pay; anything else costs its price
        float amount = number(call.json, "paymentAmount");
        float price = number(product, "price");
        float priceEach = price;
        if (product.has("instalments") && product.getAsJsonArray("instalments").size() > 0) {
            float left = price - number(product, "totalPaid");
            priceEach = Math.round(amount * 100 / quantity) / 100f;
            if (priceEach <= 0 || priceEach > left) {
                throw new Failure(String.format("Pay more than nothing and at most £%.2f", left));
            }
        } else if ((int) number(product, "categoryId") == 19) {
            // a balance is topped up by any amount up to its price
            priceEach = Math.round(amount * 100 / quantity) / 100f;
            if (priceEach <= 0 || priceEach > price) {
                throw new Failure(String.format("Top up more than nothing and at most £%.2f", price));
            }
        } else if (Math.abs(amount - price * quantity) > 0.005) {
            throw new Failure("The amount does not match the price");
        }

        item.addProperty("name", str(product, "name"));
        item.addProperty("productId", str(product, "_id"));
        item.addProperty("quantityInCart", quantity);
        item.addProperty("priceEach", priceEach);
        item.addProperty("price", Math.round(priceEach * quantity * 100) / 100f);
        item.addProperty("schoolId", str(product, "school"));
        item.addProperty("schoolName", str(product, "schoolName"));
        item.addProperty("studentId", childId);
        item.addProperty("studentName", str(child, "name"));
        item.addProperty("categoryId", (int) number(product, "categoryId"));
        item.addProperty("status", "active");
        if (option != null) {
            item.addProperty("selectedOptionId", optionId);
            item.addProperty("selectedOptionName", str(option, "name"));
        }
        item.addProperty("limitPerChild", limitPerChild);
        item.addProperty("stock", stock);
    }

    private static boolean flag(JsonObject json, String name) {
        return json.has(name) && json.get(name).getAsBoolean();
    }

    private static float number(JsonObject json, String name) {
        return json.has(name) ? json.get(name).getAsFloat() : 0;
    }

    /** a ProductFilter: {_id, typeValue, typeTitle, values:[{title, value}]} */
    private static JsonObject filter(String field, String title, Map<String, String> titlesByValue) {
        JsonArray values = new JsonArray();
        for (Map.Entry<String, String> entry : titlesByValue.entrySet()) {
            JsonObject value = new JsonObject();
            value.addProperty("title", entry.getValue());
            value.addProperty("value", entry.getKey());
            values.add(value);
        }
        JsonObject filter = new JsonObject();
        filter.addProperty("_id", field);
        filter.addProperty("typeValue", field);
        filter.addProperty("typeTitle", title);
        filter.add("values", values);
        return filter;
    }
}
