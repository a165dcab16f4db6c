package uk.co.garnolia.garnolia.stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import uk.co.garnolia.garnolia.stubs.SchoolServer.Access;
import uk.co.garnolia.garnolia.stubs.SchoolServer.Call;
import uk.co.garnolia.garnolia.stubs.SchoolServer.Failure;
import uk.co.garnolia.garnolia.stubs.SchoolState.Account;
import uk.co.garnolia.garnolia.stubs.SchoolState.Attachment;
import uk.co.garnolia.garnolia.stubs.SchoolState.FeedItem;
import uk.co.garnolia.garnolia.stubs.SchoolState.FeedState;
import uk.co.garnolia.garnolia.stubs.SchoolState.StoredFile;

import static uk.co.garnolia.garnolia.stubs.SchoolServer.str;

/**
 * Stands in for the school server's feed commands (CategoryInteractor, LoginInteractor.getBadgesAndMotd): each parent's
 * feed of e-mails, SMS, forms and parents'-evening invites with its read/starred/archived/completed flags, the unread
 * counts and the message of the day, the forms with the parent's answers, and the files the feed links to
 * (attachments, school logos) under /files/.
 */
final class FeedCommands {

    /** the app stops paging when a page holds fewer */
    private static final int PAGE_SIZE = 10;
    /** the app's own e-mail check (FormContentWidgetOption) */
    private static final Pattern EMAIL = Pattern.compile("^[\\w.-]+@([\\w-]+\\.)+[A-Z]{2,}$", Pattern.CASE_INSENSITIVE);

    private FeedCommands() {
    }

    static void register(SchoolServer server) {
        SchoolState state = server.getState();

        server.command("FetchFeed", Access.SESSION, call -> {
            int offset = intOf(call.body, "offset", 0);
            int max = intOf(call.body, "max", PAGE_SIZE);
            if (offset < 0 || max < 1) {
                throw new Failure("Invalid page");
            }
            boolean archived = intOf(call.body, "archived", 0) == 1;
            JsonElement filters = call.body.get("filters");
            String filter = filters != null && filters.isJsonArray() && filters.getAsJsonArray().size() > 0
                    && !filters.getAsJsonArray().get(0).isJsonNull() ? filters.getAsJsonArray().get(0).getAsString() : "";
            List<FeedState> items = new ArrayList<>();
            for (FeedState item : call.account.feed) {
                FeedItem feedItem = feedItem(state, item.id);
                if (feedItem != null && (item.archived == 1) == archived && matches(filter, feedItem, item)) {
                    items.add(item);
                }
            }
            items.sort((a, b) -> {
                int byDate = feedItem(state, b.id).createdTs.compareTo(feedItem(state, a.id).createdTs);
                return byDate != 0 ? byDate : b.id.compareTo(a.id);
            });
            return feedReply(server, items.subList(Math.min(offset, items.size()), Math.min(offset + max, items.size())));
        });

        server.command("FetchFeedItem", Access.SESSION, call -> {
            List<FeedState> items = new ArrayList<>();
            items.add(feedState(call.account, call.bodyString("itemId")));
            return feedReply(server, items);
        });

        server.command("ReadFeedItem", Access.SESSION, call -> setFlags(server, call, "read"));

        server.command("StarFeedItem", Access.SESSION, call -> setFlags(server, call, "starred"));

        server.command("ArchiveFeedItem", Access.SESSION, call -> {
            FeedState item = feedState(call.account, call.bodyString("itemId"));
            item.archived = flag(call.body, "archived");
            List<FeedState> items = new ArrayList<>();
            items.add(item);
            return feedReply(server, items);
        });

        server.command("FetchFeedOverview", Access.SESSION, call -> {
            int email = 0, sms = 0, forms = 0, parentsEvening = 0;
            for (FeedState item : call.account.feed) {
                FeedItem feedItem = feedItem(state, item.id);
                if (feedItem == null || item.archived == 1) {
                    continue;
                }
                switch (feedItem.type) {
                    case "organisations-email":
                        email += 1 - item.read;
                        break;
                    case "organisations-sms":
                        sms += 1 - item.read;
                        break;
                    case "organisations-form":
                        forms += 1 - item.completed;
                        break;
                    case "organisations-parents-evening":
                        parentsEvening += 1 - item.read;
                        break;
                    default:
                        break;
                }
            }
            JsonObject unread = new JsonObject();
            unread.addProperty("email", email);
            unread.addProperty("sms", sms);
            unread.addProperty("forms", forms);
            unread.addProperty("events", EventCommands.awaitingResponse(state, call.account));
            unread.addProperty("parentsEvening", parentsEvening);
            JsonObject overview = new JsonObject();
            if (state.motd != null) {
                overview.add("motd", state.motd);
            }
            overview.add("unread", unread);
            return data(overview);
        });

        server.command("FormsFetchSentItem", Access.SESSION, call -> formReply(state, call, false));

        server.command("FormsFetchResponse", Access.SESSION, call -> formReply(state, call, true));

        server.command("FormsSaveResponse", Access.SESSION, call -> {
            String formId = call.bodyString("_id");
            FeedState item = formFeedState(state, call.account, formId);
            if (item.completed == 1) {
                throw new Failure("This form has already been sent");
            }
            JsonObject options = SchoolServer.obj(call.body, "options");
            Map<String, String> answers = new HashMap<>();
            for (Map.Entry<String, JsonElement> option : options.entrySet()) {
                answers.put(option.getKey(), str(options, option.getKey()));
            }
            Set<String> known = new HashSet<>();
            for (JsonObject widget : widgets(form(state, formId))) {
                String type = str(widget, "type");
                String title = str(widget, "title").replaceAll("<[^>]*>", "");
                boolean radioRequired = false, radioChosen = false;
                for (JsonElement element : options(widget)) {
                    JsonObject option = element.getAsJsonObject();
                    String id = str(option, "_id");
                    String answer = answers.containsKey(id) ? answers.get(id) : "";
                    boolean required = "1".equals(str(option, "required"));
                    known.add(id);
                    if ("input-radio-boxes".equals(type)) {
                        radioRequired |= required;
                        radioChosen |= "on".equals(answer);
                    } else if (required && (answer.isEmpty() || ("input-check-boxes".equals(type) && !"on".equals(answer)))) {
                        throw new Failure("This form has not been completed: " + (title.isEmpty() ? str(option, "text") : title));
                    }
                    if ("input-email-address".equals(type) && !answer.isEmpty() && !EMAIL.matcher(answer).matches()) {
                        throw new Failure("Invalid email: " + answer);
                    }
                }
                if (radioRequired && !radioChosen) {
                    throw new Failure("This form has not been completed: " + title);
                }
            }
            for (String id : answers.keySet()) {
                if (!known.contains(id)) {
                    throw new Failure("This form has no question " + id);
                }
            }
            call.account.formAnswers.put(formId, answers);
            item.completed = 1;
            JsonObject result = new JsonObject();
            result.addProperty("success", true);
            return data(result);
        });

        server.context("/files/", exchange -> {
            try {
                String name = exchange.getRequestURI().getPath().substring("/files/".length());
                StoredFile file = null;
                synchronized (state) {
                    for (StoredFile stored : state.files) {
                        if (stored.name.equals(name)) {
                            file = stored;
                        }
                    }
                }
                if (file == null) {
                    exchange.sendResponseHeaders(404, -1);
                    return;
                }
                byte[] bytes = file.base64 != null ? Base64.getDecoder().decode(file.base64)
                        : file.text.getBytes(StandardCharsets.UTF_8);
                exchange.getResponseHeaders().set("Content-Type", file.contentType);
                exchange.sendResponseHeaders(200, bytes.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(bytes);
                }
            } finally {
                exchange.close();
            }
        });
    }

    /** a filter of FetchFeed: a feed type (organisations-email…), "starred", or anything else for every type */
    private static boolean matches(String filter, FeedItem feedItem, FeedState item) {
        if (filter.contains("starred")) {
            return item.starred == 1;
        }
        return !filter.startsWith("organisations-") || filter.equals(feedItem.type);
    }

    /** ReadFeedItem / StarFeedItem: items:[{itemId, read|starred}], all checked before any is changed */
    private static JsonObject setFlags(SchoolServer server, Call call, String flagName) throws Failure {
        JsonElement items = call.body.get("items");
        if (items == null || !items.isJsonArray() || items.getAsJsonArray().size() == 0) {
            throw new Failure("No items given");
        }
        List<FeedState> changed = new ArrayList<>();
        List<Integer> values = new ArrayList<>();
        for (JsonElement element : items.getAsJsonArray()) {
            JsonObject request = element.isJsonObject() ? element.getAsJsonObject() : new JsonObject();
            changed.add(feedState(call.account, str(request, "itemId")));
            values.add(flag(request, flagName));
        }
        for (int i = 0; i < changed.size(); i++) {
            if ("read".equals(flagName)) {
                changed.get(i).read = values.get(i);
            } else {
                changed.get(i).starred = values.get(i);
            }
        }
        return feedReply(server, changed);
    }

    /** FormsFetchSentItem / FormsFetchResponse: body {_id: the form id}; the response fills in the parent's answers */
    private static JsonObject formReply(SchoolState state, Call call, boolean withAnswers) throws Failure {
        String formId = call.bodyString("_id");
        FeedState item = formFeedState(state, call.account, formId);
        JsonObject form = new JsonParser().parse(form(state, formId).toString()).getAsJsonObject();
        Map<String, String> answers = call.account.formAnswers.get(formId);
        if (withAnswers && answers != null) {
            for (JsonObject widget : widgets(form)) {
                boolean choice = str(widget, "type").matches("input-(radio|check)-boxes");
                for (JsonElement element : options(widget)) {
                    JsonObject option = element.getAsJsonObject();
                    String answer = answers.get(str(option, "_id"));
                    if (answer != null) {
                        option.addProperty("value", answer);
                        option.addProperty("selected", choice && "on".equals(answer));
                    }
                }
            }
        }
        form.addProperty("completed", item.completed == 1);
        JsonObject result = new JsonObject();
        result.addProperty("formSentToId", item.id);
        result.add("form", form);
        return data(result);
    }

    /** {data:[{feed:[Feed…], success:true}]} */
    private static JsonObject feedReply(SchoolServer server, List<FeedState> items) {
        JsonArray feed = new JsonArray();
        for (FeedState item : items) {
            feed.add(feedJson(server, feedItem(server.getState(), item.id), item));
        }
        JsonObject page = new JsonObject();
        page.add("feed", feed);
        page.addProperty("success", true);
        return data(page);
    }

    /** the Feed JSON the app reads */
    private static JsonObject feedJson(SchoolServer server, FeedItem feedItem, FeedState item) {
        JsonObject json = new JsonObject();
        json.addProperty("_id", feedItem.id);
        json.addProperty("type", feedItem.type);
        json.addProperty("subject", feedItem.subject);
        json.addProperty("msg", feedItem.msg);
        json.addProperty("regarding", feedItem.regarding);
        json.addProperty("createdTs", feedItem.createdTs);
        json.addProperty("read", item.read);
        json.addProperty("starred", item.starred);
        json.addProperty("archived", item.archived);
        json.addProperty("completed", item.completed);
        json.addProperty("authorId", feedItem.authorId);
        json.addProperty("authorName", feedItem.authorName);
        json.addProperty("authorImg", fileUrl(server, feedItem.authorImg));
        JsonArray attachments = new JsonArray();
        for (Attachment attachment : feedItem.attachments) {
            JsonObject link = new JsonObject();
            link.addProperty("name", attachment.name);
            link.addProperty("link", fileUrl(server, attachment.file));
            attachments.add(link);
        }
        json.add("attachments", attachments);
        return json;
    }

    /** the URL of a file under /files/ of this server, or null */
    static String fileUrl(SchoolServer server, String file) {
        return file == null ? null : server.getBaseUrl() + "/files/" + file;
    }

    private static FeedItem feedItem(SchoolState state, String id) {
        for (FeedItem feedItem : state.feedItems) {
            if (feedItem.id.equals(id)) {
                return feedItem;
            }
        }
        return null;
    }

    /** this parent's copy of a feed item */
    private static FeedState feedState(Account account, String id) throws Failure {
        for (FeedState item : account.feed) {
            if (item.id.equals(id)) {
                return item;
            }
        }
        throw new Failure("Item not found");
    }

    /** this parent's form feed item "organisations-form_<formId>" */
    private static FeedState formFeedState(SchoolState state, Account account, String formId) throws Failure {
        for (FeedState item : account.feed) {
            FeedItem feedItem = feedItem(state, item.id);
            if (feedItem != null && "organisations-form".equals(feedItem.type) && item.id.endsWith("_" + formId)) {
                return item;
            }
        }
        throw new Failure("Form not found");
    }

    private static JsonObject form(SchoolState state, String formId) throws Failure {
        for (JsonObject form : state.forms) {
            if (str(form, "_id").equals(formId)) {
                return form;
            }
        }
        throw new Failure("Form not found");
    }

    private static List<JsonObject> widgets(JsonObject form) {
        List<JsonObject> widgets = new ArrayList<>();
        for (JsonElement content : form.getAsJsonArray("content")) {
            for (JsonElement widget : content.getAsJsonObject().getAsJsonArray("widgets")) {
                widgets.add(widget.getAsJsonObject());
            }
        }
        return widgets;
    }

    private static JsonArray options(JsonObject widget) {
        return widget.has("options") ? widget.getAsJsonArray("options") : new JsonArray();
    }

    /** a 0/1 flag of a request */
    private static int flag(JsonObject request, String name) throws Failure {
        String value = str(request, name);
        if (!value.equals("0") && !value.equals("1")) {
            throw new Failure("Invalid " + name + " flag");
        }
        return Integer.parseInt(value);
    }

    /** an int field of a request, the fallback when absent */
    static int intOf(JsonObject request, String name, int fallback) throws Failure {
        String value = str(request, name);
        try {
            return value.isEmpty() ? fallback : Integer.parseInt(value);
        } catch (NumberFormatException e) {
            throw new Failure("Invalid " + name);
        }
    }

    /** {data:[item]}, or {data:item} for an array */
    static JsonObject data(JsonElement item) {
        JsonArray array;
        if (item.isJsonArray()) {
            array = item.getAsJsonArray();
        } else {
            array = new JsonArray();
            array.add(item);
        }
        JsonObject reply = new JsonObject();
        reply.add("data", array);
        return reply;
    }
}
