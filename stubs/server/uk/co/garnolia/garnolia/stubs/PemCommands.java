package uk.co.garnolia.garnolia.stubs;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.time.LocalTime;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import uk.co.garnolia.garnolia.stubs.SchoolServer.Access;
import uk.co.garnolia.garnolia.stubs.SchoolServer.Call;
import uk.co.garnolia.garnolia.stubs.SchoolServer.Failure;
import uk.co.garnolia.garnolia.stubs.SchoolState.Account;
import uk.co.garnolia.garnolia.stubs.SchoolState.Booking;
import uk.co.garnolia.garnolia.stubs.SchoolState.ChildConnection;
import uk.co.garnolia.garnolia.stubs.SchoolState.Evening;
import uk.co.garnolia.garnolia.stubs.SchoolState.EveningSession;
import uk.co.garnolia.garnolia.stubs.SchoolState.Organisation;
import uk.co.garnolia.garnolia.stubs.SchoolState.Teacher;

import static uk.co.garnolia.garnolia.stubs.FeedCommands.data;

/**
 * Stands in for the school server's parents' evening commands (PemInteractor): the evening a feed item invites to,
 * its sessions, teachers and slots, booking and cancelling a slot (one slot per teacher for the student, a slot
 * taken by another family refused), booking notes, the school's details, call-back requests and e-mailing the
 * bookings. Each slot change is published on the session's realtime channel ({@link FayeServer}).
 */
final class PemCommands {

    private static final Pattern EMAIL = Pattern.compile("^[\\w.+-]+@([\\w-]+\\.)+[A-Z]{2,}$", Pattern.CASE_INSENSITIVE);
    private static final Gson GSON = new Gson();

    private PemCommands() {
    }

    static void register(SchoolServer server, FayeServer faye) {
        SchoolState state = server.getState();

        server.command("FetchParentsEvening", Access.SESSION, call -> {
            Evening evening = evening(state, call);
            JsonObject json = GSON.toJsonTree(evening).getAsJsonObject();
            json.remove("id");
            json.remove("bookings");
            json.remove("callbackRequests");
            for (int i = 0; i < json.getAsJsonArray("sessions").size(); i++) {
                json.getAsJsonArray("sessions").get(i).getAsJsonObject().remove("teachers");
            }
            json.addProperty("parentId", String.valueOf(call.account.id));
            json.add("callbackRequest", evening.callbackRequests.get(String.valueOf(call.account.id)));
            return data(json);
        });

        server.command("FetchSessionTeachers", Access.SESSION, call -> {
            Evening evening = evening(state, call);
            EveningSession session = session(evening, call.bodyString("sessionId"));
            JsonArray teachers = new JsonArray();
            for (Teacher teacher : session.teachers) {
                JsonObject json = GSON.toJsonTree(teacher).getAsJsonObject();
                Booking booking = studentBooking(evening, session, teacher);
                if (booking != null) {
                    json.addProperty("status", 2);
                    json.addProperty("time", booking.time);
                    json.addProperty("note", booking.note);
                    json.addProperty("studentId", booking.studentId);
                    json.addProperty("studentName", booking.studentName);
                } else {
                    int free = 0;
                    for (String time : times(session)) {
                        free += booking(evening, session, teacher, time) == null ? 1 : 0;
                    }
                    json.addProperty("status", free > 0 ? 1 : 0);
                }
                teachers.add(json);
            }
            return data(teachers);
        });

        server.command("FetchSessionTeacherTimes", Access.SESSION, call -> {
            Evening evening = evening(state, call);
            EveningSession session = session(evening, call.bodyString("sessionId"));
            return data(slots(state, call.account, evening, session, teacher(session, call.bodyString("teacherId"))));
        });

        server.command("UpdateParentAvailability", Access.SESSION, call -> {
            Evening evening = evening(state, call);
            EveningSession session = session(evening, call.bodyString("sessionId"));
            Teacher teacher = teacher(session, call.bodyString("teacherId"));
            String time = call.bodyString("time");
            if (!times(session).contains(time)) {
                throw new Failure("There is no appointment at " + time);
            }
            if (!"ACCEPTING_BOOKINGS".equals(session.status)) {
                throw new Failure("This session is not taking bookings");
            }
            Booking booking = booking(evening, session, teacher, time);
            int status = FeedCommands.intOf(call.body, "status", 0);
            if (status == 2 && booking == null) {
                if (studentBooking(evening, session, teacher) != null) {
                    throw new Failure("The student is already booked with this teacher");
                }
                booking = new Booking();
                booking.sessionId = session._id;
                booking.teacherId = teacher.teacherId;
                booking.time = time;
                booking.studentId = evening.studentId;
                booking.studentName = state.child(evening.studentId).name;
                booking.parentId = String.valueOf(call.account.id);
                evening.bookings.add(booking);
            } else if (booking == null || !booking.studentId.equals(evening.studentId)) {
                throw new Failure(status == 2 ? "That slot has just been taken" : "That appointment is not yours to cancel");
            } else if (status == 1) {
                evening.bookings.remove(booking);
            } else if (status != 2) {
                throw new Failure("Invalid status");
            }
            booking.note = status == 2 ? call.bodyString("note") : "";
            JsonObject data = new JsonObject();
            data.add("payload", new JsonArray());
            data.getAsJsonArray("payload").add(slot(teacher, time, status, booking));
            faye.publish("/pem/" + evening._id + "/" + session._id, data);
            return data(slots(state, call.account, evening, session, teacher));
        });

        server.command("FetchOrganisationInfo", Access.SESSION, call -> {
            Organisation organisation = state.organisation(call.bodyString("orgId"));
            if (organisation == null) {
                throw new Failure("No such school");
            }
            JsonObject json = GSON.toJsonTree(organisation).getAsJsonObject();
            json.add("organisationId", json.remove("id"));
            return data(json);
        });

        server.command("ParentsEveningCallRequest", Access.SESSION, call -> {
            Evening evening = evening(state, call);
            if (!"1".equals(evening.phoneCallRequest)) {
                throw new Failure("This parents' evening does not take requests for alternative appointments");
            }
            JsonObject request = new JsonObject();
            request.addProperty("contactName", call.bodyString("contactName"));
            request.addProperty("contactNumber", call.bodyString("contactNumber"));
            request.addProperty("contactTime", call.bodyString("contactTime"));
            request.addProperty("teacherNotes", call.bodyString("notes"));
            evening.callbackRequests.put(String.valueOf(call.account.id), request);
            return success();
        });

        server.command("EmailParentsEveningAppointments", Access.SESSION, call -> {
            Evening evening = evening(state, call);
            String email = call.bodyString("email").trim();
            if (!EMAIL.matcher(email).matches()) {
                throw new Failure("Please give a valid e-mail address");
            }
            StringBuilder text = new StringBuilder(evening.eveningName).append('\n');
            for (EveningSession session : evening.sessions) {
                for (Teacher teacher : session.teachers) {
                    Booking booking = studentBooking(evening, session, teacher);
                    if (booking != null) {
                        text.append(session.sessionDate).append(' ').append(booking.time).append(' ')
                                .append(teacher.teacherName).append(" (").append(teacher.subjectName).append(")\n");
                    }
                }
            }
            state.outbox.add(new SchoolState.Mail(email, "Your appointments: " + evening.eveningName, text.toString()));
            return success();
        });
    }

    /** the evening of the body's contentId, to which this parent's child is invited */
    private static Evening evening(SchoolState state, Call call) throws Failure {
        for (Evening evening : state.parentsEvenings) {
            if (evening.id.equals(call.bodyString("contentId"))) {
                for (ChildConnection connection : call.account.connections) {
                    if (connection.childId.equals(evening.studentId) && connection.status == ChildConnection.CONNECTED) {
                        return evening;
                    }
                }
            }
        }
        throw new Failure("No such parents' evening");
    }

    private static EveningSession session(Evening evening, String sessionId) throws Failure {
        for (EveningSession session : evening.sessions) {
            if (session._id.equals(sessionId)) {
                return session;
            }
        }
        throw new Failure("No such session");
    }

    private static Teacher teacher(EveningSession session, String teacherId) throws Failure {
        for (Teacher teacher : session.teachers) {
            if (teacher.teacherId.equals(teacherId)) {
                return teacher;
            }
        }
        throw new Failure("No such teacher");
    }

    /** the slot times HH:mm of a session */
    private static List<String> times(EveningSession session) {
        List<String> times = new ArrayList<>();
        LocalTime end = LocalTime.parse(session.sessionEndTime);
        for (LocalTime time = LocalTime.parse(session.sessionStartTime); time.isBefore(end);
             time = time.plusMinutes(Integer.parseInt(session.appointmentLength))) {
            times.add(time.toString());
        }
        return times;
    }

    private static Booking booking(Evening evening, EveningSession session, Teacher teacher, String time) {
        for (Booking booking : evening.bookings) {
            if (booking.sessionId.equals(session._id) && booking.teacherId.equals(teacher.teacherId) && booking.time.equals(time)) {
                return booking;
            }
        }
        return null;
    }

    /** the evening's student's booking with a teacher in a session */
    private static Booking studentBooking(Evening evening, EveningSession session, Teacher teacher) {
        for (Booking booking : evening.bookings) {
            if (booking.sessionId.equals(session._id) && booking.teacherId.equals(teacher.teacherId)
                    && booking.studentId.equals(evening.studentId)) {
                return booking;
            }
        }
        return null;
    }

    /** a teacher's slots as this parent sees them: free (1), booked for one of the parent's children (2), else 0 */
    private static JsonArray slots(SchoolState state, Account account, Evening evening, EveningSession session, Teacher teacher) {
        JsonArray slots = new JsonArray();
        for (String time : times(session)) {
            Booking booking = booking(evening, session, teacher, time);
            boolean ours = false;
            for (ChildConnection connection : account.connections) {
                ours |= booking != null && connection.childId.equals(booking.studentId) && connection.status == ChildConnection.CONNECTED;
            }
            slots.add(booking == null ? slot(teacher, time, 1, null) : ours ? slot(teacher, time, 2, booking) : slot(teacher, time, 0, null));
        }
        return slots;
    }

    /** a PemSlot */
    private static JsonObject slot(Teacher teacher, String time, int status, Booking booking) {
        JsonObject json = GSON.toJsonTree(teacher).getAsJsonObject();
        json.addProperty("time", time);
        json.addProperty("status", status);
        json.addProperty("studentId", booking == null ? "" : booking.studentId);
        json.addProperty("studentName", booking == null ? "" : booking.studentName);
        json.addProperty("note", booking == null ? "" : booking.note);
        json.addProperty("parentId", booking == null ? "" : booking.parentId);
        return json;
    }

    /** {data:[{feed:[], success:true}]} */
    private static JsonObject success() {
        JsonObject result = new JsonObject();
        result.add("feed", new JsonArray());
        result.addProperty("success", true);
        return data(result);
    }
}
