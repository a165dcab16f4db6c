package uk.co.garnolia.garnolia.stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

import uk.co.garnolia.garnolia.stubs.SchoolServer.Access;
import uk.co.garnolia.garnolia.stubs.SchoolServer.Call;
import uk.co.garnolia.garnolia.stubs.SchoolServer.Failure;
import uk.co.garnolia.garnolia.stubs.SchoolState.Account;
import uk.co.garnolia.garnolia.stubs.SchoolState.Child;
import uk.co.garnolia.garnolia.stubs.SchoolState.ChildConnection;
import uk.co.garnolia.garnolia.stubs.SchoolState.GcmToken;
import uk.co.garnolia.garnolia.stubs.SchoolState.Organisation;

/**
 * Stands in for the school server's account commands (LoginInteractor, ConnectionsInteractor):
 * log in, password reset, sign out, GCM token set/unset, the parent's connections to their children's schools,
 * and (ProfileInteractor, SendFeedbackInteractor) the profile, password change, notification settings and feedback.
 */
final class AccountCommands {

    private AccountCommands() {
    }

    static void register(SchoolServer server) {
        SchoolState state = server.getState();

        server.command("GuestLogin", Access.GUEST, call -> {
            Account account = state.accountByLogin(call.bodyString("username"));
            if (account == null || !account.password.equals(call.bodyString("password"))) {
                throw new Failure("Invalid username or password");
            }
            JsonObject reply = FeedCommands.data(userJson(account, state.openSession(account)));
            reply.addProperty("guestAuthenticated", false);
            return reply;
        });

        server.command("GuestSendPasswordResetToken", Access.GUEST, call -> {
            String email = call.bodyString("email").trim();
            Account account = state.accountByLogin(email);
            JsonObject result = new JsonObject();
            if (account == null || !account.email.equalsIgnoreCase(email)) {
                result.addProperty("success", false);
                result.addProperty("message", "We have no account with that e-mail address");
            } else {
                String token = UUID.randomUUID().toString();
                state.outbox.add(new SchoolState.Mail(account.email, "Reset your password", "Your reset token: " + token));
                result.addProperty("success", true);
                result.addProperty("message", "A password reset link has been sent to " + account.email);
            }
            return FeedCommands.data(result);
        });

        server.command("AccountSignOut", Access.SESSION, call -> {
            state.sessions.remove(call.sessionKey);
            return null;
        });

        server.command("setGcmToken", Access.SESSION, call -> {
            String token = call.bodyString("gcmToken");
            if (token.isEmpty()) {
                throw new Failure("No GCM token given");
            }
            String deviceId = call.bodyString("deviceId");
            removeGcmTokens(call.account, token, deviceId);
            call.account.gcmTokens.add(new GcmToken(token, deviceId));
            return FeedCommands.data(new JsonArray());
        });

        server.command("RemoveApnsToken", Access.SESSION, call -> {
            String email = call.bodyString("email");
            if (!email.isEmpty() && !email.equalsIgnoreCase(call.account.email)) {
                throw new Failure("That e-mail address is not this account's");
            }
            removeGcmTokens(call.account, call.bodyString("gcmToken"), null);
            return new JsonObject();
        });

        server.command("AccountProfile", Access.SESSION, call -> {
            JsonObject profile = new JsonObject();
            JsonArray list = new JsonArray();
            list.add(userJson(call.account, call.sessionKey));
            profile.add("my_profile", list);
            return FeedCommands.data(profile);
        });

        // details (UpdateDetailsUserAccount) and password (UpdatePasswordUserAccount) share the command
        server.command("SaveAccount", Access.SESSION, call -> {
            JsonObject user = SchoolServer.obj(call.body, "user");
            Account account = call.account;
            JsonObject result = new JsonObject();
            result.addProperty("pm_user_id", String.valueOf(account.id));
            if (user.has("currentPassword")) {
                String password = SchoolServer.str(user, "password");
                if (!account.password.equals(SchoolServer.str(user, "currentPassword"))) {
                    return saved(result, false, "Your current password is not correct");
                }
                if (password.isEmpty() || !password.equals(SchoolServer.str(user, "confirmPassword"))) {
                    return saved(result, false, "The new passwords do not match");
                }
                account.password = password;
                return saved(result, true, "Your password has been updated");
            }
            if (!user.has("PMUserId") || !SchoolServer.str(user, "PMUserId").equals(String.valueOf(account.id))) {
                return saved(result, false, "That account is not yours");
            }
            String email = SchoolServer.str(user, "emailAddress");
            if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
                return saved(result, false, "Please enter a valid e-mail address");
            }
            account.email = email;
            String[][] names = {{"title", "title"}, {"firstName", "firstName"}, {"lastName", "lastName"},
                    {"mobileNumber", "mob"}, {"telephoneNumber", "tel"}, {"addressLine1", "address1"},
                    {"addressLine2", "address2"}, {"addressLine3", "address3"}, {"addressLine4", "address4"},
                    {"addressLine5", "address5"}, {"addressLine6", "address6"}, {"addressPostCode", "postCode"},
                    {"gender", "gender"}, {"dateOfBirth", "dob"}};
            for (String[] name : names) {
                account.profile.addProperty(name[1], SchoolServer.str(user, name[0]));
            }
            result.add("user", userJson(account, call.sessionKey));
            return saved(result, true, "Your details have been saved");
        });

        server.command("NotificationFetchSettings", Access.SESSION, call -> settings(call.account));

        server.command("SaveNotificationSettings", Access.SESSION, call -> {
            for (Map.Entry<String, JsonElement> entry : SchoolServer.obj(call.body, "settings").entrySet()) {
                JsonObject change = entry.getValue().getAsJsonObject();
                String setting = SchoolServer.str(change, "setting");
                JsonObject stored = null;
                for (JsonObject candidate : call.account.notificationSettings) {
                    if (SchoolServer.str(candidate, "_id").equals(SchoolServer.str(change, "_id"))) {
                        stored = candidate;
                    }
                }
                if (stored == null || !(setting.equals("instantEmail") || setting.equals("summaryEmail"))) {
                    throw new Failure("Unknown notification setting");
                }
                stored.addProperty("instantEmail", setting.equals("instantEmail") ? 1 : 0);
                stored.addProperty("summaryEmail", setting.equals("summaryEmail") ? 1 : 0);
            }
            return settings(call.account);
        });

        server.command("CreateFeedback", Access.SESSION, call -> {
            String message = call.bodyString("message").trim();
            JsonObject result = new JsonObject();
            result.addProperty("success", !message.isEmpty());
            if (!message.isEmpty()) {
                JsonObject feedback = new JsonObject();
                feedback.addProperty("accountId", call.account.id);
                feedback.addProperty("message", message);
                state.feedback.add(feedback);
            }
            JsonObject reply = new JsonObject();
            reply.add("data", result);
            return reply;
        });

        server.command("FetchConnections", Access.UUID, call -> connections(state, call.account));

        server.command("ConfirmConnection", Access.UUID, call -> {
            String organisationId = call.bodyString("organisationId");
            String dob = call.bodyString("childDob");
            ChildConnection match = null;
            boolean known = false;
            for (ChildConnection connection : call.account.connections) {
                if (connection.organisationId.equals(organisationId)) {
                    known = true;
                    Child child = state.child(connection.childId);
                    if (child != null && child.dob.equals(dob)) {
                        match = connection;
                    }
                }
            }
            if (!known) {
                throw new Failure("There is no connection to that school");
            }
            if (match == null) {
                throw new Failure("The date of birth does not match our records");
            }
            match.status = ChildConnection.CONNECTED;
            return connections(state, call.account);
        });

        server.command("RejectConnection", Access.UUID, call -> {
            String organisationId = call.bodyString("orgId");
            boolean known = false;
            for (ChildConnection connection : call.account.connections) {
                if (connection.organisationId.equals(organisationId)) {
                    connection.status = ChildConnection.REJECTED;
                    known = true;
                }
            }
            if (!known) {
                throw new Failure("There is no connection to that school");
            }
            return connections(state, call.account);
        });
    }

    /** the UserAccount JSON: profile fields plus id, uuid, email and the feed app with the session key */
    private static JsonObject userJson(Account account, String appSessionKey) {
        JsonObject user = new JsonObject();
        for (Map.Entry<String, JsonElement> field : account.profile.entrySet()) {
            user.add(field.getKey(), field.getValue());
        }
        user.addProperty("id", account.id);
        user.addProperty("uuid", account.uuid);
        user.addProperty("email", account.email);
        JsonObject app = new JsonObject();
        app.addProperty("_id", "feed");
        app.addProperty("appType", "feed");
        app.addProperty("appName", "Feed");
        app.addProperty("appSessionKey", appSessionKey);
        JsonArray apps = new JsonArray();
        apps.add(app);
        user.add("apps", apps);
        return user;
    }

    /** data:{apps:[], connection:[Connection…]}, one entry per child, ids "connection-<orgId>-<childId>" */
    private static JsonObject connections(SchoolState state, Account account) {
        JsonArray list = new JsonArray();
        for (ChildConnection connection : account.connections) {
            Organisation organisation = state.organisation(connection.organisationId);
            Child child = state.child(connection.childId);
            JsonObject entry = new JsonObject();
            entry.addProperty("_id", "connection-" + connection.organisationId + "-" + connection.childId);
            entry.addProperty("status", connection.status);
            entry.addProperty("childName", child == null ? "" : child.name);
            entry.addProperty("schoolName", organisation == null ? "" : organisation.name);
            list.add(entry);
        }
        JsonObject data = new JsonObject();
        data.add("apps", new JsonArray());
        data.add("connection", list);
        JsonObject reply = new JsonObject();
        reply.add("data", data);
        return reply;
    }

    /** {data:[{user:{pm_user_id, user, message, success}}]} */
    private static JsonObject saved(JsonObject result, boolean success, String message) {
        result.addProperty("message", message);
        result.addProperty("success", success);
        JsonObject user = new JsonObject();
        user.add("user", result);
        return FeedCommands.data(user);
    }

    /** {data:[{settings:[NotificationSetting…]}]} */
    private static JsonObject settings(Account account) {
        JsonArray list = new JsonArray();
        for (JsonObject setting : account.notificationSettings) {
            list.add(setting);
        }
        JsonObject settings = new JsonObject();
        settings.add("settings", list);
        return FeedCommands.data(settings);
    }

    private static void removeGcmTokens(Account account, String token, String deviceId) {
        for (Iterator<GcmToken> it = account.gcmTokens.iterator(); it.hasNext(); ) {
            GcmToken stored = it.next();
            if (stored.gcmToken.equals(token) || (deviceId != null && deviceId.equals(stored.deviceId))) {
                it.remove();
            }
        }
    }

}
