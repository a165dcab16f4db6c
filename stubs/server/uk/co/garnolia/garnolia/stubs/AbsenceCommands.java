package uk.co.garnolia.garnolia.stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.time.LocalDate;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.List;

import uk.co.garnolia.garnolia.stubs.SchoolServer.Access;
import uk.co.garnolia.garnolia.stubs.SchoolServer.Failure;
import uk.co.garnolia.garnolia.stubs.SchoolState.Absence;
import uk.co.garnolia.garnolia.stubs.SchoolState.Account;
import uk.co.garnolia.garnolia.stubs.SchoolState.Child;
import uk.co.garnolia.garnolia.stubs.SchoolState.ChildConnection;
import uk.co.garnolia.garnolia.stubs.SchoolState.Organisation;

import static uk.co.garnolia.garnolia.stubs.FeedCommands.data;

/**
 * Stands in for the school server's linked children and absence commands (CategoryInteractor): the children of the
 * parent's connected schools, with absence reporting on ("1") or off, their absences, and reporting a new one.
 */
final class AbsenceCommands {

    private AbsenceCommands() {
    }

    static void register(SchoolServer server) {
        SchoolState state = server.getState();

        server.command("FetchLinkedChildren", Access.SESSION, call -> {
            JsonArray children = new JsonArray();
            for (ChildConnection connection : call.account.connections) {
                Child child = state.child(connection.childId);
                if (connection.status == ChildConnection.CONNECTED && child != null) {
                    Organisation organisation = state.organisation(child.organisationId);
                    JsonObject json = new JsonObject();
                    json.addProperty("_id", child.id);
                    json.addProperty("studentName", child.name);
                    json.addProperty("schoolName", organisation == null ? "" : organisation.name);
                    json.addProperty("absencesEnabled", child.absencesEnabled);
                    children.add(json);
                }
            }
            JsonObject result = new JsonObject();
            result.add("linkedChildren", children);
            result.addProperty("success", true);
            return data(result);
        });

        server.command("FetchAbsenceRequests", Access.SESSION, call -> {
            Child child = linkedChild(state, call.account, call.bodyString("studentUserId"));
            List<Absence> absences = new ArrayList<>();
            for (Absence absence : state.absences) {
                if (absence.studentId.equals(child.id)) {
                    absences.add(absence);
                }
            }
            absences.sort((a, b) -> a.startDate.equals(b.startDate) ? b.id - a.id : b.startDate.compareTo(a.startDate));
            return absencesReply(absences);
        });

        server.command("CreateAbsence", Access.SESSION, call -> {
            Child child = linkedChild(state, call.account, call.bodyString("studentUserId"));
            if (!"1".equals(child.absencesEnabled)) {
                throw new Failure("Absence reporting is switched off for " + child.name);
            }
            String startDate = call.bodyString("startDate");
            try {
                LocalDate.parse(startDate);
            } catch (DateTimeParseException e) {
                throw new Failure("Give the first day of the absence as yyyy-MM-dd");
            }
            if (call.bodyString("reason").trim().isEmpty()) {
                throw new Failure("Give a reason for the absence");
            }
            int length = FeedCommands.intOf(call.body, "length", 0);
            if (length < 1) {
                throw new Failure("Give the length of the absence");
            }
            Absence absence = new Absence();
            for (Absence other : state.absences) {
                absence.id = Math.max(absence.id, other.id);
            }
            absence.id++;
            absence.studentId = child.id;
            absence.startDate = startDate;
            absence.reason = call.bodyString("reason").trim();
            absence.length = length;
            absence.timeOfDay = call.bodyString("timeOfDay");
            absence.additionalInfo = call.bodyString("additionalInfo");
            absence.status = "Reported";
            state.absences.add(absence);
            List<Absence> created = new ArrayList<>();
            created.add(absence);
            return absencesReply(created);
        });
    }

    /** a child of one of this parent's connected schools */
    private static Child linkedChild(SchoolState state, Account account, String childId) throws Failure {
        for (ChildConnection connection : account.connections) {
            if (connection.childId.equals(childId) && connection.status == ChildConnection.CONNECTED
                    && state.child(childId) != null) {
                return state.child(childId);
            }
        }
        throw new Failure("That child is not linked to your account");
    }

    /** {data:[{absences:[Absence…], success:true}]} */
    private static JsonObject absencesReply(List<Absence> absences) {
        JsonArray list = new JsonArray();
        for (Absence absence : absences) {
            JsonObject json = new JsonObject();
            json.addProperty("_id", absence.id);
            json.addProperty("studentId", absence.studentId);
            json.addProperty("startDate", absence.startDate);
            json.addProperty("reason", absence.reason);
            json.addProperty("length", absence.length);
            json.addProperty("timeOfDay", absence.timeOfDay);
            json.addProperty("additionalInfo", absence.additionalInfo);
            json.addProperty("status", absence.status);
            list.add(json);
        }
        JsonObject result = new JsonObject();
        result.add("absences", list);
        result.addProperty("success", true);
        return data(result);
    }
}
