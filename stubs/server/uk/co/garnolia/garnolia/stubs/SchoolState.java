package uk.co.garnolia.garnolia.stubs;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * The stand-in school server's state, in memory. Loaded once from the seed file (stubs/server/seed.json),
 * whose top-level names are the fields below; every request reads and changes this state.
 * Handlers run while holding the lock of this object.
 */
public class SchoolState {

    public List<Organisation> organisations = new ArrayList<>();
    public List<Child> children = new ArrayList<>();
    public List<Account> accounts = new ArrayList<>();
    public List<FeedItem> feedItems = new ArrayList<>();
    public List<Event> events = new ArrayList<>();
    /** forms as the app reads them: {_id, name, content:[{widgets:[{_id, type, content, title, desc, options:[{_id, text, required}]}]}]} */
    public List<JsonObject> forms = new ArrayList<>();
    public List<Absence> absences = new ArrayList<>();
    /** the parents' evenings, each named by the id of the feed item that invites to it */
    public List<Evening> parentsEvenings = new ArrayList<>();
    /** the message of the day, as the app reads it (Motd: _id, title, msg, …) */
    public JsonObject motd;
    /** files served under /files/ (attachments, logos) */
    public List<StoredFile> files = new ArrayList<>();
    /** feedback the parents sent: {accountId, message} */
    public List<JsonObject> feedback = new ArrayList<>();

    // payments (PaymentsCommands)
    /**
     * products as the app reads them (Product: _id, name, category, categoryId, school, price, stock, options, instalments…)
     * with "students": the ids of the children they are offered to, "paidBy": account id → amount paid, and dates as days
     * from today ("+7")
     */
    public List<JsonObject> products = new ArrayList<>();
    /** every parent's basket: items as the app reads them (BasketItem: _id, productId, studentId, …) with "accountId" */
    public List<JsonObject> basketItems = new ArrayList<>();
    /** who asked to be told when a product is back in stock: {productId, studentId, accountId} */
    public List<JsonObject> waitingList = new ArrayList<>();
    /** every parent's orders, oldest first: Order (_id, price, orderTs, status, paymentMethod, barcode, products) with "accountId" */
    public List<JsonObject> orders = new ArrayList<>();
    /** every parent's saved cards: PaymentsSavedCardResponse (paymentClass, card{cardToken, maskedPan…}) with "accountId" */
    public List<JsonObject> savedCards = new ArrayList<>();

    /** appSessionKey → uuid of the live sessions */
    public transient Map<String, String> sessions = new HashMap<>();
    /** mail the server "sent" (password resets, receipts…), newest last */
    public transient List<Mail> outbox = new ArrayList<>();

    public static class Organisation {
        public String id;
        public String name;
        public String address1;
        public String address2;
        public String address3;
        public String address4;
        public String postCode;
        public String email;
        public String phone_number;
    }

    public static class Child {
        public String id;
        public String name;
        /** yyyy-MM-dd, checked when a connection is accepted */
        public String dob;
        public String organisationId;
        public String absencesEnabled;
    }

    public static class Account {
        public int id;
        /** no ':' in it: the app splits the sid on it */
        public String uuid;
        public String username;
        public String email;
        public String password;
        /** the profile fields of UserAccount, under its JSON names (title, firstName, …, dob) */
        public JsonObject profile = new JsonObject();
        public List<ChildConnection> connections = new ArrayList<>();
        public List<GcmToken> gcmTokens = new ArrayList<>();
        /** the parent's notification settings as the app reads them (NotificationSetting: _id numeric, title, instantEmail, summaryEmail…) */
        public List<JsonObject> notificationSettings = new ArrayList<>();
        /** the feed items sent to this parent, with their per-parent flags */
        public List<FeedState> feed = new ArrayList<>();
        /** the events shown to this parent, with the parent's response */
        public List<EventState> events = new ArrayList<>();
        /** form id → (option id → answer) of the forms this parent has sent */
        public Map<String, Map<String, String>> formAnswers = new HashMap<>();
    }

    /** The parent's link to one child at one school. */
    public static class ChildConnection {
        public static final int PENDING = 0;
        public static final int CONNECTED = 1;
        public static final int REJECTED = 2;

        public String organisationId;
        public String childId;
        public int status;
    }

    public static class GcmToken {
        public String gcmToken;
        public String deviceId;

        public GcmToken(String gcmToken, String deviceId) {
            this.gcmToken = gcmToken;
            this.deviceId = deviceId;
        }
    }

    /** A message from a school; its id is "<type>_<n>" (for a form, n is the form's _id). */
    public static class FeedItem {
        public String id;
        /** organisations-email, organisations-sms, organisations-form, organisations-parents-evening */
        public String type;
        public String subject;
        public String msg;
        public String regarding;
        /** yyyy-MM-dd'T'HH:mm:ss */
        public String createdTs;
        public String authorId;
        public String authorName;
        /** a file name under /files/, sent as a URL of this server */
        public String authorImg;
        public List<Attachment> attachments = new ArrayList<>();
    }

    public static class Attachment {
        public String name;
        /** a file name under /files/ */
        public String file;
    }

    /** One parent's copy of a feed item (flags 0/1). */
    public static class FeedState {
        public String id;
        public int read;
        public int starred;
        public int archived;
        public int completed;
    }

    public static class Event {
        public String id;
        public String name;
        public String notes;
        public String location;
        public String regarding;
        public String type;
        public boolean attendOptions;
        public String authorId;
        public String authorName;
        /** a file name under /files/ */
        public String authorImage;
        /** the day, as days from the server's start ("+7", "-5") or yyyy-MM-dd, and the times HH:mm */
        public String day;
        public String start;
        public String end;
        /** yyyy-MM-dd'T'HH:mm:ss+00:00, worked out from day/start/end when the server starts unless given */
        public String startDateTime;
        public String endDateTime;
    }

    /** One parent's copy of an event: response -1 none, 0 not going, 1 going. */
    public static class EventState {
        public String id;
        public int response = -1;
    }

    public static class Absence {
        public int id;
        public String studentId;
        /** yyyy-MM-dd */
        public String startDate;
        public String reason;
        public int length;
        public String timeOfDay;
        public String additionalInfo;
        public String status;
    }

    /** A parents' evening for the parents of one child (studentId); "_id" names it in the realtime channel. */
    public static class Evening {
        /** the parents'-evening feed item's id, the app's contentId */
        public String id;
        public String _id;
        public String eveningName;
        public String location;
        public String organisationId;
        public String studentId;
        /** CANCELLED, or anything else for an evening that goes ahead */
        public String status;
        public String status_name;
        /** "1" when parents may add a note to a booking, may ask for an alternative appointment */
        public String parentNotes;
        public String phoneCallRequest;
        public List<EveningSession> sessions = new ArrayList<>();
        /** the booked slots, shared by all parents */
        public List<Booking> bookings = new ArrayList<>();
        /** account id → the call-back request of that parent {contactName, contactNumber, contactTime, teacherNotes} */
        public Map<String, JsonObject> callbackRequests = new HashMap<>();
    }

    /** A session of an evening: its slots run from start to end, appointmentLength minutes each, with every teacher. */
    public static class EveningSession {
        public String _id;
        /** yyyy-MM-dd */
        public String sessionDate;
        /** HH:mm:ss */
        public String sessionStartTime;
        public String sessionEndTime;
        public String appointmentLength;
        /** ACCEPTING_BOOKINGS, BOOKINGS_CLOSED, CANCELLED or COMPLETED */
        public String status;
        public String status_name;
        public int multipleAppointments;
        public List<Teacher> teachers = new ArrayList<>();
    }

    public static class Teacher {
        public String teacherId;
        public String teacherName;
        public String subjectName;
    }

    /** A booked slot: the time (HH:mm) with a teacher in a session, for a student, by a parent (account id). */
    public static class Booking {
        public String sessionId;
        public String teacherId;
        public String time;
        public String studentId;
        public String studentName;
        public String parentId;
        public String note = "";
    }

    /** A file under /files/<name>: text, or base64 for binary content. */
    public static class StoredFile {
        public String name;
        public String contentType;
        public String text;
        public String base64;
    }

    public static class Mail {
        public final String to;
        public final String subject;
        public final String text;

        public Mail(String to, String subject, String text) {
            this.to = to;
            this.subject = subject;
            this.text = text;
        }
    }

    /** Reads the seed from a file path (relative to the working directory), or else from the classpath. */
    public static SchoolState load(String seedPath) {
        try (Reader reader = open(seedPath)) {
            SchoolState state = new Gson().fromJson(reader, SchoolState.class);
            state.sessions = new HashMap<>();
            state.outbox = new ArrayList<>();
            return state;
        } catch (IOException e) {
            throw new IllegalStateException("Cannot read the seed " + seedPath, e);
        }
    }

    private static Reader open(String seedPath) throws IOException {
        File file = new File(seedPath);
        if (file.isFile()) {
            return Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8);
        }
        InputStream in = SchoolState.class.getResourceAsStream("/" + file.getName());
        if (in == null) {
            throw new IOException("not found: " + file.getAbsolutePath());
        }
        return new InputStreamReader(in, StandardCharsets.UTF_8);
    }

    public Account accountByUuid(String uuid) {
        for (Account account : accounts) {
            if (account.uuid.equals(uuid)) {
                return account;
            }
        }
        return null;
    }

    /** the account named by username or e-mail address (any case) */
    public Account accountByLogin(String login) {
        for (Account account : accounts) {
            if (account.username.equals(login) || account.email.equalsIgnoreCase(login)) {
                return account;
            }
        }
        return null;
    }

    public Account accountBySession(String appSessionKey) {
        String uuid = sessions.get(appSessionKey);
        return uuid == null ? null : accountByUuid(uuid);
    }

    public String openSession(Account account) {
        String key = UUID.randomUUID().toString().replace("-", "");
        sessions.put(key, account.uuid);
        return key;
    }

    public Organisation organisation(String id) {
        for (Organisation organisation : organisations) {
            if (organisation.id.equals(id)) {
                return organisation;
            }
        }
        return null;
    }

    public Child child(String id) {
        for (Child child : children) {
            if (child.id.equals(id)) {
                return child;
            }
        }
        return null;
    }
}
