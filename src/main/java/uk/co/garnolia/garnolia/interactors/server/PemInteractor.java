/*
 * Wraps the server calls for Pem sessions, session teachers, appointment slots, organisation info,
 * and two request-style actions. Each public call method builds an anonymous
 * StandardCallbackRunnable, sets its analytics and log names, and posts it to the server query
 * handler. The runnable's onRequestReady sends the request through PMService, using the uuid and
 * app session id taken from the sid it is given. Non-empty responses are written through the ORM
 * inside a DatabaseQueryRunnable and announced on the default EventBus with a per-call success
 * event, while empty or rejected results go through fireError. fetchSessions also waits for
 * CategoryInteractor's linked-children result before saving, and processRealTimeUpdate applies
 * pushed slot changes with no network call.
 */
package uk.co.garnolia.garnolia.interactors.server;

import android.support.annotation.WorkerThread;
import android.widget.Toast;

import com.google.gson.Gson;

import de.greenrobot.event.EventBus;

import java.sql.SQLException;
import java.util.Arrays;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.EqualsAndHashCode;

import org.json.JSONObject;

import retrofit.client.Response;

import uk.co.garnolia.garnolia.R;
import uk.co.garnolia.garnolia.data.api.PMService;
import uk.co.garnolia.garnolia.data.api.bodys.request.EmailAppointmentsRequestBody;
import uk.co.garnolia.garnolia.data.api.bodys.request.FetchOrganisationInfoRequestBody;
import uk.co.garnolia.garnolia.data.api.bodys.request.FetchParentsEveningRequestBody;
import uk.co.garnolia.garnolia.data.api.bodys.request.FetchSessionTeacherTimesRequestBody;
import uk.co.garnolia.garnolia.data.api.bodys.request.FetchSessionTeachersRequestBody;
import uk.co.garnolia.garnolia.data.api.bodys.request.PemCallRequestAlternateRequestBody;
import uk.co.garnolia.garnolia.data.api.bodys.request.UpdateAppointmentRequestBody;
import uk.co.garnolia.garnolia.data.api.bodys.response.FetchFeedResponseBody;
import uk.co.garnolia.garnolia.data.api.bodys.response.FetchOrganisationInfoResponseBody;
import uk.co.garnolia.garnolia.data.api.bodys.response.FetchParentsEveningResponseBody;
import uk.co.garnolia.garnolia.data.api.bodys.response.FetchSessionTeacherTimesResponseBody;
import uk.co.garnolia.garnolia.data.api.bodys.response.FetchSessionTeachersResponseBody;
import uk.co.garnolia.garnolia.data.orm.models.Organisation;
import uk.co.garnolia.garnolia.data.orm.models.PemSession;
import uk.co.garnolia.garnolia.data.orm.models.PemSlot;
import uk.co.garnolia.garnolia.data.orm.models.PemTeacher;
import uk.co.garnolia.garnolia.data.realtime.events.PemRealTimeUpdateEvent;
import uk.co.garnolia.garnolia.data.realtime.parsing.PemRealTimeResponse;
import uk.co.garnolia.garnolia.interactors.common.CallbackRunnable;
import uk.co.garnolia.garnolia.interactors.common.DatabaseQueryRunnable;
import uk.co.garnolia.garnolia.interactors.common.ErrorEvent;
import uk.co.garnolia.garnolia.interactors.common.StandardCallbackRunnable;
import uk.co.garnolia.garnolia.interactors.common.TrackableEvent;
import uk.co.garnolia.garnolia.interactors.local.PemQueryInteractor;
import uk.co.garnolia.garnolia.service.ContextService;
import uk.co.garnolia.garnolia.utils.Log;
import uk.co.garnolia.garnolia.utils.ToastUtils;

/**
 * Only static methods and nested event types live here, so there is no shared instance state;
 * callers learn results only by subscribing to the events.
 */
public class PemInteractor {

    /**
     * Lombok generates the accessors and an all-fields constructor; the list holds every session
     * of the first response entry, after each has been saved.
     */
    @Data
    @AllArgsConstructor
    public static class FetchSessionSuccessEvent {
        List<PemSession> sessions;
    }

    /**
     * Passed to the runnable as its error event and reused through getErrorEvent by the nested
     * database runnable.
     */
    public static class FetchSessionErrorEvent extends ErrorEvent {
    }

    /**
     * Returns at once; the result arrives later as FetchSessionSuccessEvent or through fireError.
     * contentId is sent in the request and is also stored as the Pem id on every saved session.
     */
    public static void fetchSessions(final String contentId) {
        // The endpoint path doubles as the analytics name, and logName labels this call in
        // logging.
        String callbackName = "/api/ApiFetchParentsEvening";
        String logName = "fetchPemSessions()";

        CallbackRunnable<FetchParentsEveningResponseBody> callback = new StandardCallbackRunnable<FetchParentsEveningResponseBody>(
                new FetchSessionErrorEvent()) {

            @Override
            public void onRequestReady(String sid, PMService pmService, PMService loggingService) throws ContextService.ServiceMissingException {

                pmService.fetchPemSessions(new FetchParentsEveningRequestBody(getUuid(sid),
                        getAppSessionId(sid), contentId), this);
            }

            @Override
            /**
             * Overriding flow because we have to fetch the children in order to display them
             * in the screen
             */
            public void onSuccessfulResponse(final FetchParentsEveningResponseBody body, final Response response) throws ContextService.ServiceMissingException {

                //since we are stealing the flow avoiding the standard StandardCallbackRunnable
                //behaviour we have to manage the no data condition here
                if (body.getData() != null && body.getData().size() > 0) {

                    // Only the first data entry is read; any further entries are ignored. Status
                    // is checked before sessions, so a cancelled entry reports cancellation even
                    // when it carries sessions.
                    String status = body.getData().get(0).getStatus();

                    final PemSession[] sessions = body.getData().get(0).getSessions();
                    // The null check comes first so equals is never called on a missing status.
                    if (status != null && status.equals("CANCELLED")) {
                        fireError(ContextService.getInstance().getResources().getString(R.string.thisParentsEveningHasBeenCancelled));
                    } else {
                        // A null array and an empty array both report noData.
                        if (sessions == null || sessions.length == 0) {
                            fireError(ContextService.getInstance().getResources().getString(R.string.noData));

                        } else {
                            // The listener is registered before fetchLinkedChildren is called, so
                            // the result cannot be posted before anyone is listening. EventBus
                            // finds the two onEvent methods by their parameter types; whichever
                            // fires first unregisters the listener, so exactly one linked-children
                            // result is handled per fetch.
                            EventBus.getDefault().register(new Object() {
                                public void onEvent(final CategoryInteractor.FetchLinkedChildrenSuccessEvent linkedChildrenEvent) {
                                    EventBus.getDefault().unregister(this);

                                    // Saving runs in a database runnable built with the same error
                                    // event as the network callback, so a storage failure reports
                                    // as the same kind of error.
                                    new DatabaseQueryRunnable(getErrorEvent()) {

                                        @Override
                                        public void safeRun() throws SQLException, ContextService.ServiceMissingException {
                                            // This is the same first entry the sessions array came
                                            // from, read again inside the runnable for its shared
                                            // fields.
                                            FetchParentsEveningResponseBody.FetchParentsEveningResponseBodyData data = body.getData().get(0);
                                            for (PemSession session : sessions) {
                                                session.setPemId(contentId);
                                                session.setPemIdPlain(data.getId());
                                                session.setOrganisationId(data.getOrganisationId());
                                                // Any value other than the string "0" counts as
                                                // accepted, including null: "1" gives true, "0"
                                                // gives false, null gives true. Parent notes on the
                                                // next line follow the same rule.
                                                session.setCallRequestAccepted(!"0".equals(data.getPhoneCallRequest()));
                                                session.setParentNotesAccepted(!"0".equals(data.getParentNotes()));
                                                session.setEveningName(data.getEveningName());
                                                session.setLocation(data.getLocation());
                                                session.setStudentId(data.getStudentId());
                                                // Every session gets the same linked-children list
                                                // from the event.
                                                session.setConnectedStudentList(linkedChildrenEvent.getLinkedChildren());
                                                session.setParentId(data.getParentId());
                                                session.createOrUpdate();
                                            }
                                            // Posted only after every session is written, so
                                            // subscribers that read the database see the saved
                                            // rows; Arrays.asList gives a fixed-size list view of
                                            // the same array.
                                            EventBus.getDefault().post(new FetchSessionSuccessEvent(Arrays.asList(sessions)));

                                        }
                                    };

                                }

                                // On a linked-children failure nothing is saved, and that error's
                                // message is passed to this callback's fireError.
                                public void onEvent(final CategoryInteractor.FetchLinkedChildrenErrorEvent linkedChildrenEvent) {
                                    EventBus.getDefault().unregister(this);
                                    String error = linkedChildrenEvent.getError();
                                    fireError(error);
                                }


                            });
                            // Starts the linked-children fetch whose result the listener above
                            // waits for.
                            CategoryInteractor.fetchLinkedChildren();
                        }

                    }
                } else {
                    // Reached when data is null or empty.
                    fireError(ContextService.getInstance().getResources().getString(R.string.noData));
                }


            }
        };
        // Both names are set before posting, so they are in place whenever the handler runs the
        // callback.
        callback.setAnalyticsName(callbackName);
        callback.setLogging(logName);
        ContextService.getServerQueryHandler()
                .post(callback);

    }


    /**
     * Carries the teachers exactly as received, after each has been tagged and saved.
     */
    @Data
    @AllArgsConstructor
    public static class FetchTeachersSuccessEvent {
        List<PemTeacher> pemTeachers;
    }

    public static class FetchTeachersErrorEvent extends ErrorEvent {
    }

    /**
     * The session supplies the id for the request and, unlike slots, the status checks that run
     * before any response data is looked at.
     */
    public static void fetchTeachers(final String contentId, final PemSession pemSession) {
        String callbackName = "/api/ApiFetchSessionTeachers";
        String logName = "fetchPemSessionTeachers()";

        CallbackRunnable<FetchSessionTeachersResponseBody> callback = new StandardCallbackRunnable<FetchSessionTeachersResponseBody>(
                new FetchTeachersErrorEvent()) {

            @Override
            public void onRequestReady(String sid, PMService pmService, PMService loggingService) throws ContextService.ServiceMissingException {
                pmService.fetchPemSessionTeachers(new FetchSessionTeachersRequestBody(getUuid(sid),
                        getAppSessionId(sid), contentId, pemSession.getId()), this);
            }

            @Override
            public void onSuccessfulResponse(FetchSessionTeachersResponseBody body, Response response) throws ContextService.ServiceMissingException {
                // Status comes from the passed-in session object, not the response, and it must be
                // non-null because equals is called on it. "CANCELLED" is tested before
                // "BOOKINGS_CLOSED", and either one fires an error even when the response lists
                // teachers.
                if (pemSession.getStatus().equals("CANCELLED")) {
                    fireError(ContextService.getInstance().getResources().getString(R.string.thisParentsEveningHasBeenCancelled));

                } else if (pemSession.getStatus().equals("BOOKINGS_CLOSED")) {
                    fireError(ContextService.getInstance().getResources().getString(R.string.theBookingWindowForThisParentsEveningHasClosedYouHaveNotBookedAnyAppointmentsForThisSession));

                } else if (body.getData() != null && body.getData().size() > 0) {
                    // The response objects are used directly as ORM rows.
                    final List<PemTeacher> remotePemTeachers = body.getData();
                    new DatabaseQueryRunnable(getErrorEvent()) {

                        @Override
                        public void safeRun() throws SQLException, ContextService.ServiceMissingException {
                            for (PemTeacher pemTeacher : remotePemTeachers) {
                                // Each teacher is tagged with the content id and session id so it
                                // is stored against them, then written individually.
                                pemTeacher.setContentId(contentId);
                                pemTeacher.setSessionId(pemSession.getId());
                                pemTeacher.createOrUpdate();
                            }
                            // Posts the same list objects that were just saved.
                            EventBus.getDefault().post(new FetchTeachersSuccessEvent(remotePemTeachers));

                        }
                    };

                } else {
                    // Reached for an open session whose response has null or empty data.
                    fireError(ContextService.getInstance().getResources().getString(R.string.noData));
                }
            }
        };
        callback.setAnalyticsName(callbackName);
        callback.setLogging(logName);
        ContextService.getServerQueryHandler()
                .post(callback);
    }

    /**
     * callSuper = true makes Lombok's equals and hashCode include TrackableEvent's state as well
     * as the slot list.
     */
    @Data
    @EqualsAndHashCode(callSuper = true)
    @AllArgsConstructor
    public static class FetchTeacherSlotsSuccessEvent extends TrackableEvent {
        List<PemSlot> pemSlots;
    }


    public static class FetchTeacherSlotsErrorEvent extends ErrorEvent {
    }

    /**
     * trackableId is set on both the error event and the success event, so a caller running
     * several slot fetches can match each result to its request.
     */
    public static void fetchTeacherSlots(final String trackableId,final String contentId, final PemSession session, final String teacherId) {
        String callbackName = "/api/ApiFetchSessionTeacherTimes";
        String logName = "fetchPemSessionTeacherTimes()";

        CallbackRunnable<FetchSessionTeacherTimesResponseBody> callback = new StandardCallbackRunnable<FetchSessionTeacherTimesResponseBody>(
                (ErrorEvent) new FetchTeacherSlotsErrorEvent().setTrackableId(trackableId)) {

            @Override
            public void onRequestReady(String sid, PMService pmService, PMService loggingService) throws ContextService.ServiceMissingException {
                pmService.fetchPemSessionTeacherTimes(new FetchSessionTeacherTimesRequestBody(getUuid(sid),
                        getAppSessionId(sid), contentId, session.getId(), teacherId), this);
            }

            @Override
            public void onSuccessfulResponse(final FetchSessionTeacherTimesResponseBody responseBody, Response response) throws ContextService.ServiceMissingException {
                // The catch covers ServiceMissingException thrown while resources are looked up;
                // it logs and fires a literal "No data" message instead of the localized string.
                try {
                    // A non-empty response replaces the stored slots, while an empty one is
                    // explained using the session's status.
                    if (responseBody.getData() != null && responseBody.getData().size() > 0) {

                        new DatabaseQueryRunnable(getErrorEvent()) {

                            @Override
                            public void safeRun() throws SQLException, ContextService.ServiceMissingException {
                                // Stored slots are deleted before the new ones are saved. The time
                                // argument is null here, where toggleAppointmentStatus passes a
                                // specific time.
                                PemQueryInteractor.deleteSlots(teacherId, contentId, session.getId(), null);
                                for (PemSlot pemSlot : responseBody.getData()) {
                                    // A slot whose teacher id is the empty string takes the
                                    // requested teacherId: "" becomes teacherId, and a non-empty
                                    // id is kept. getTeacherId must not return null, since equals
                                    // is called on it.
                                    if (pemSlot.getTeacherId().equals("")) {
                                        pemSlot.setTeacherId(teacherId);
                                    }
                                    pemSlot.setContentId(contentId);
                                    pemSlot.setSessionId(session.getId());
                                }
                                // Saved as one batch after every slot is tagged, then announced
                                // with the same list.
                                PemQueryInteractor.saveSlots(responseBody.getData());

                                FetchTeacherSlotsSuccessEvent fetchTeacherSlotsSuccessEvent = new FetchTeacherSlotsSuccessEvent(responseBody.getData());
                                // The trackable id is set after construction because the generated
                                // constructor takes only the slot list.
                                fetchTeacherSlotsSuccessEvent.setTrackableId(trackableId);
                                EventBus.getDefault().post(fetchTeacherSlotsSuccessEvent);

                            }
                        };

                    } else {
                        // Unlike fetchTeachers, the status is only consulted when the response is
                        // empty, so a cancelled or closed session that still returns slots stores
                        // and posts them normally.
                        if (session.getStatus().equals("CANCELLED")) {
                            fireError(ContextService.getInstance().getResources().getString(R.string.thisParentsEveningHasBeenCancelled));

                        } else if (session.getStatus().equals("BOOKINGS_CLOSED")) {
                            fireError(ContextService.getInstance().getResources().getString(R.string.theBookingWindowForThisParentsEveningHasClosedYouHaveNotBookedAnyAppointmentsForThisSession));
                        } else fireError(ContextService.getInstance().getResources().getString(R.string.noData));

                    }
                } catch (ContextService.ServiceMissingException e) {
                    Log.e(e);
                    fireError("No data");
                }
            }
        };
        callback.setAnalyticsName(callbackName);
        callback.setLogging(logName);
        ContextService.getServerQueryHandler()
                .post(callback);
    }

    /**
     * Echoes the time, toggled state, and fromNote flag the caller passed in, so subscribers can
     * tell which slot changed and what triggered it.
     */
    @Data
    @AllArgsConstructor
    public static class ToggleAppointmentStatusSuccessEvent {
        String time;
        int toggleState;
        boolean fromNote;
    }

    public static class ToggleAppointmentStatusErrorEvent extends ErrorEvent {
    }

    /**
     * Sends one slot's new state and note, and expects the slot-times response body back, which it
     * stores the same way fetchTeacherSlots does.
     */
    public static void toggleAppointmentStatus(final String contentId, final String sessionId, final String teacherId, final String time, final int toggledState, final String note, final boolean fromNote) {
        String callbackName = "/api/ApiUpdateParentAvailability";
        String logName = "updateAppointmentStatus()";

        CallbackRunnable<FetchSessionTeacherTimesResponseBody> callback = new StandardCallbackRunnable<FetchSessionTeacherTimesResponseBody>(
                new ToggleAppointmentStatusErrorEvent()) {

            @Override
            public void onRequestReady(String sid, PMService pmService, PMService loggingService) throws ContextService.ServiceMissingException {
                pmService.updateAppointmentStatus(new UpdateAppointmentRequestBody(getUuid(sid),
                        getAppSessionId(sid), contentId, sessionId, teacherId, time, toggledState, note), this);
            }

            @Override
            public void onSuccessfulResponse(final FetchSessionTeacherTimesResponseBody body, Response response) throws ContextService.ServiceMissingException {
                // The response's slot list is saved only when it is non-empty; otherwise noData is
                // fired and nothing local changes.
                if (body.getData() != null && body.getData().size() > 0) {
                    new DatabaseQueryRunnable(getErrorEvent()) {

                        @Override
                        public void safeRun() throws SQLException, ContextService.ServiceMissingException {
                            // The specific time is passed to deleteSlots here, while
                            // fetchTeacherSlots passes null.
                            PemQueryInteractor.deleteSlots(teacherId, contentId, sessionId, time);
                            for (PemSlot pemSlot : body.getData()) {
                                // Same empty-teacher-id rule as in fetchTeacherSlots.
                                if (pemSlot.getTeacherId().equals("")) {
                                    pemSlot.setTeacherId(teacherId);
                                }
                                pemSlot.setContentId(contentId);
                                pemSlot.setSessionId(sessionId);
                            }
                            PemQueryInteractor.saveSlots(body.getData());
                            // The success event carries the request arguments, not the saved
                            // slots.
                            EventBus.getDefault().post(new ToggleAppointmentStatusSuccessEvent(time, toggledState, fromNote));
                        }
                    };

                } else {
                    fireError(ContextService.getInstance().getResources().getString(R.string.noData));
                }


            }
        };
        callback.setAnalyticsName(callbackName);
        callback.setLogging(logName);
        ContextService.getServerQueryHandler()
                .post(callback);
    }

    /**
     * Marked to run off the main thread; it parses JSON and queries the database. Both checked
     * exceptions are declared to the caller.
     */
    @WorkerThread
    public static void processRealTimeUpdate(final String contentId, final String sessionId, final JSONObject jsonObject) throws ContextService.ServiceMissingException, SQLException {
        Gson gson = new Gson();
        // The org.json object is turned back into text so Gson can map it onto
        // PemRealTimeResponse.
        final PemRealTimeResponse response = gson.fromJson(jsonObject.toString(), PemRealTimeResponse.class);

        // The database runnable is given a null error event, so no error event type is attached to
        // failures here.
        new DatabaseQueryRunnable(null) {

            @Override
            public void safeRun() throws SQLException, ContextService.ServiceMissingException {

                // The stored session supplies the student id and parent id that decide which
                // payload entries apply, and how.
                PemSession pemSession = ContextService.getPemSessionsDao().queryForId(sessionId);
                if (response != null && response.getPayload() != null) {
                    for (PemSlot pemSlotUpdate : response.getPayload()) {
                        // Only entries for the session's student are stored; all others are
                        // skipped.
                        boolean isThisPayloadForCurrentlySelectedStudent = pemSession
                                .getStudentId()
                                .equals(pemSlotUpdate.getStudentId());

                        if (isThisPayloadForCurrentlySelectedStudent) {
                            // When another parent holds the slot and the session's
                            // multipleAppointments is 1, the student id and name are blanked
                            // before saving. With parentId "A" locally, "B" in the update, and
                            // multipleAppointments 1, the slot is stored with empty student
                            // fields; any other multipleAppointments value keeps them.
                            if (!pemSlotUpdate.getParentId().equals(pemSession.getParentId()) &&
                                    pemSession.getMultipleAppointments() == 1) {
                                pemSlotUpdate.setStudentId("");
                                pemSlotUpdate.setStudentName("");
                            }
                            pemSlotUpdate.setSessionId(sessionId);
                            pemSlotUpdate.setContentId(contentId);
                            // Each matching entry is written and then announced, so a payload with
                            // three matching slots posts three PemRealTimeUpdateEvents.
                            pemSlotUpdate.createOrUpdate();
                            EventBus.getDefault().post(new PemRealTimeUpdateEvent());
                        } else {
                            continue;
                        }
                    }

                }

            }
        };

    }

    /**
     * Carries the first organisation from the response as received, not the local row that was
     * updated.
     */
    @Data
    @AllArgsConstructor
    public static class FetchOrganisationInfoSuccessEvent {
        Organisation organisation;
    }

    public static class FetchOrganisationInfoErrorEvent extends ErrorEvent {
    }

    /**
     * Fetches one organisation's details and merges them into the organisations table under
     * organisationId.
     */
    public static void fetchOrganisationInfo(final String organisationId) {
        String callbackName = "/api/ApiFetchOrganisationInfo";
        String logName = "fetchOrganisationInfo()";

        CallbackRunnable<FetchOrganisationInfoResponseBody> callback = new StandardCallbackRunnable<FetchOrganisationInfoResponseBody>(
                new FetchOrganisationInfoErrorEvent()) {

            @Override
            public void onRequestReady(String sid, PMService pmService, PMService loggingService) throws ContextService.ServiceMissingException {
                pmService.fetchOrganisationInfo(new FetchOrganisationInfoRequestBody(getUuid(sid), getAppSessionId(sid), organisationId), this);
            }

            @Override
            public void onSuccessfulResponse(final FetchOrganisationInfoResponseBody organisationInfoResponse, Response response) throws ContextService.ServiceMissingException {
                // A null or empty data list skips the database entirely and reports noData.
                if (organisationInfoResponse.getData() != null && organisationInfoResponse.getData().size() > 0) {

                    new DatabaseQueryRunnable(getErrorEvent()) {
                        @Override
                        public void safeRun() throws SQLException, ContextService.ServiceMissingException {
                            List<Organisation> remoteOrganisations = organisationInfoResponse.getData();
                            for (Organisation remoteOrganisation : remoteOrganisations) {
                                // Every returned entry is given the requested id and is looked up
                                // under that same id.
                                remoteOrganisation.setOrganisationId(organisationId);
                                Organisation localOrganisation = ContextService.getOrganisationsDao().queryForId(organisationId);
                                // An existing row has its name, four address lines, post code,
                                // email, phone number, and logo overwritten; its other fields are
                                // left as stored.
                                if (localOrganisation != null) {
                                    localOrganisation.setName(remoteOrganisation.getName());
                                    localOrganisation.setAddress1(remoteOrganisation.getAddress1());
                                    localOrganisation.setAddress2(remoteOrganisation.getAddress2());
                                    localOrganisation.setAddress3(remoteOrganisation.getAddress3());
                                    localOrganisation.setAddress4(remoteOrganisation.getAddress4());
                                    localOrganisation.setPostCode(remoteOrganisation.getPostCode());
                                    localOrganisation.setEmail(remoteOrganisation.getEmail());
                                    localOrganisation.setPhone_number(remoteOrganisation.getPhone_number());
                                    localOrganisation.setLogo(remoteOrganisation.getLogo());
                                    ContextService.getOrganisationsDao().update(localOrganisation);
                                } else {
                                    // With no local row, the remote object is inserted as it
                                    // stands, carrying the id set above.
                                    ContextService.getOrganisationsDao().create(remoteOrganisation);
                                }

                            }
                            // get(0) is safe here because the outer check required at least one
                            // entry.
                            EventBus.getDefault().post(new FetchOrganisationInfoSuccessEvent(remoteOrganisations.get(0)));

                        }
                    };
                } else {
                    fireError(ContextService.getInstance().getString(R.string.noData));
                }

            }

        };
        callback.setAnalyticsName(callbackName);
        callback.setLogging(logName);
        ContextService.getServerQueryHandler()
                .post(callback);

    }

    /**
     * The request body takes timeToCall before phoneNumber, the reverse of this method's parameter
     * order, so changes to either signature must keep the mapping straight.
     */
    public static void sendInfoRequestAlternate(String contentId, String childName, String phoneNumber, String timeToCall, String notes) {

        String callbackName = "/api/ApiParentsEveningCallRequest";
        String logName = "pemRequestCall()";

        // Uses a plain ErrorEvent rather than a dedicated subclass, so its failures cannot be told
        // apart by type from other calls that do the same.
        CallbackRunnable<FetchFeedResponseBody> callback = new StandardCallbackRunnable<FetchFeedResponseBody>(
                new ErrorEvent()) {

            @Override
            public void onRequestReady(String sid, PMService pmService, PMService loggingService) throws ContextService.ServiceMissingException {
                pmService.pemRequestCall(new PemCallRequestAlternateRequestBody(getUuid(sid), getAppSessionId(sid), contentId, childName, timeToCall, phoneNumber, notes), this);
            }

            @Override
            public void onSuccessfulResponse(FetchFeedResponseBody feedResponse, Response response) throws ContextService.ServiceMissingException {
                // A toast is shown only when data has exactly one entry and that entry reports
                // success; any other response shows nothing and posts no event.
                if (feedResponse.getData() != null && feedResponse.getData().size() == 1
                        && feedResponse.getData().get(0).isSuccess()) {
                    ToastUtils.makeText(R.string.requestForAnAlternativeAppointmentSent, Toast.LENGTH_LONG);
                }
            }
        };
        callback.setAnalyticsName(callbackName);
        callback.setLogging(logName);
        ContextService.getServerQueryHandler()
                .post(callback);

    }

    /**
     * Asks the server to email the appointments for contentId to emailId; the outcome is shown
     * only as a toast.
     */
    public static void sendInfoEmailAppointments(String contentId, String emailId) {

        String callbackName = "/api/ApiEmailParentsEveningAppointments";
        String logName = "pemEmailAppointments()";

        CallbackRunnable<FetchFeedResponseBody> callback = new StandardCallbackRunnable<FetchFeedResponseBody>(
                new ErrorEvent()) {

            @Override
            public void onRequestReady(String sid, PMService pmService, PMService loggingService) throws ContextService.ServiceMissingException {
                pmService.pemEmailAppointments(new EmailAppointmentsRequestBody(getUuid(sid), getAppSessionId(sid), contentId, emailId), this);
            }

            @Override
            public void onSuccessfulResponse(FetchFeedResponseBody feedResponse, Response response) throws ContextService.ServiceMissingException {
                // Same single-successful-entry check as sendInfoRequestAlternate; any other
                // response gives no feedback here.
                if (feedResponse.getData() != null && feedResponse.getData().size() == 1
                        && feedResponse.getData().get(0).isSuccess()) {
                    ToastUtils.makeText(R.string.appointmentSent, Toast.LENGTH_LONG);
                }
            }
        };
        callback.setAnalyticsName(callbackName);
        callback.setLogging(logName);
        ContextService.getServerQueryHandler()
                .post(callback);


    }

}
