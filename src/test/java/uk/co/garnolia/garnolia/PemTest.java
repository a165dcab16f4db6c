/*
 * Drives parents' evening booking through one AppHost per test, comparing the slot rows on screen
 * with the bookings in SchoolServer's first parents' evening. openSession opens the invite from
 * Home and then its session, and each test starts from there. booking looks up a stored booking by
 * teacher and time, returning null when there is none, and slotStatus reads the status text beside
 * a slot's time. Changes made directly to the server state are made while holding that state
 * object's lock.
 */
package uk.co.garnolia.garnolia;

import android.content.Intent;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import uk.co.garnolia.garnolia.data.realtime.RealTimeSubjectsSlotsService;
import uk.co.garnolia.garnolia.stubs.SchoolServer;
import uk.co.garnolia.garnolia.stubs.SchoolState;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Parents' evening: from the seed's invite, book and cancel a slot, add a note, the info tab's alternative
 * appointment request and e-mailed appointments (each dialog across a rotation), the booked teachers of a
 * completed session, and another parent's booking arriving live.
 * The screen is tall enough to show every slot of a teacher.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1200dp")
public class PemTest {
    /**
     * Content id of the evening, sent in the co-parent's availability command.
     */
    private static final String EVENING = "organisations-parents-evening_501";
    private final AppHost mHost = new AppHost();

    /** Logs in, opens the invite from Home's parents' evening category, and its session: the booking screen. */
    private void openSession() {
        mHost.logInToHome();
        mHost.click(R.id.menuParentsEvening);
        mHost.clickInRow("Year 10 Parents Evening'", R.id.itemHolder);
        // A session row shows its time range and its status name.
        mHost.clickText("16:00 to 17:00 - Accepting bookings");
    }

    /** The status shown in the slot row at this time. */
    private String slotStatus(String time) {
        // The status view is a sibling of the time's text view, found through their shared parent.
        View row = AppHost.findText(mHost.current().getWindow().getDecorView(), time);
        // On failure the message carries the whole screen description.
        assertNotNull(time + " on " + mHost.describe(), row);
        return ((TextView) ((View) row.getParent()).findViewById(R.id.status)).getText().toString();
    }

    private static SchoolState.Evening evening() {
        // Every test reads the first evening of the state.
        return SchoolServer.get().getState().parentsEvenings.get(0);
    }

    private static SchoolState.Booking booking(String teacherId, String time) {
        for (SchoolState.Booking booking : evening().bookings) {
            if (booking.teacherId.equals(teacherId) && booking.time.equals(time)) {
                return booking;
            }
        }
        // Null when nothing is booked, which the assertNull checks rely on.
        return null;
    }

    @Test
    public void bookAndCancelASlotWithTheAppsChecks() {
        openSession();
        mHost.clickText("Ms Lee");
        mHost.clickText("16:10");
        // Tapping a free slot books it on the server at once for student 5002; button2 then closes
        // the note dialog.
        assertEquals("5002", booking("t302", "16:10").studentId);
        mHost.click(android.R.id.button2);
        assertEquals("Ben Parent booked with Ms Lee", slotStatus("16:10"));

        mHost.clickText("16:20");
        // A second slot with the same teacher is refused by the app, and nothing is stored.
        assertEquals(mHost.current().getString(R.string.theStudentIsAlreadyBookedWithThisTeacher), ShadowToast.getTextOfLatestToast());
        assertNull(booking("t302", "16:20"));

        // Tapping the student's own booked slot cancels it.
        mHost.clickText("16:10");
        assertNull(booking("t302", "16:10"));
        assertEquals("Available", slotStatus("16:10"));

        synchronized (SchoolServer.get().getState()) {
            // Booked on the server for another student behind the app's back, so the screen still
            // lists 16:40 until it is tapped.
            SchoolState.Booking taken = new SchoolState.Booking();
            taken.sessionId = "pe501s1";
            taken.teacherId = "t302";
            taken.time = "16:40";
            taken.studentId = "5107";
            taken.parentId = "7";
            evening().bookings.add(taken);
        }
        mHost.clickText("16:40");
        assertEquals("That slot has just been taken", ShadowToast.getTextOfLatestToast());
        // After refusing, the app redraws the slot as Unavailable.
        assertEquals("Unavailable", slotStatus("16:40"));
    }

    @Test
    public void bookingNoteIsSent() {
        openSession();
        mHost.clickText("Ms Lee");
        mHost.clickText("16:10");
        mHost.type(R.id.notesEditText, "Ben would like to discuss his essays");
        // The note typed before rotating must survive into the sent request.
        mHost.rotate();
        mHost.click(android.R.id.button1);
        assertEquals(mHost.current().getString(R.string.noteSentSuccessfully), ShadowToast.getTextOfLatestToast());
        assertEquals("Ben would like to discuss his essays", booking("t302", "16:10").note);
    }

    @Test
    public void infoShowsTheSchoolWithMapAndPhoneAndSendsAnAlternateRequest() {
        openSession();
        ((ViewGroup) ((ViewGroup) mHost.current().findViewById(R.id.tabs)).getChildAt(0)).getChildAt(1).performClick();
        mHost.settle();
        assertTrue(mHost.describe(), mHost.describe().contains("[Main hall] [Garnolia High School] [2 College Road]"));
        assertTrue(mHost.describe(), mHost.describe().contains("[01632960456]"));
        AppHost.findText(mHost.current().getWindow().getDecorView(), "2 College Road").performClick();
        // Tapping the address opens a geo: query built from the school's name and address.
        Intent map = shadowOf(mHost.current()).getNextStartedActivity();
        assertEquals("geo:0,0?q=Garnolia High School 2 College Road Garnolia  GA2 2BB", map.getData().toString());
        AppHost.findText(mHost.current().getWindow().getDecorView(), "01632960456").performClick();
        assertEquals("tel:01632960456", shadowOf(mHost.current()).getNextStartedActivity().getData().toString());

        mHost.click(R.id.requestAlternateButton);
        mHost.type(R.id.nameEditText, "Pat Parent");
        mHost.type(R.id.phoneEditText, "07700900123");
        mHost.type(R.id.timeEditText, "After 6pm");
        mHost.type(R.id.notesEditText, "Any day next week");
        // The four typed fields must survive the rotation into the request.
        mHost.rotate();
        mHost.click(android.R.id.button1);
        assertEquals(mHost.current().getString(R.string.requestForAnAlternativeAppointmentSent), ShadowToast.getTextOfLatestToast());
        // The server stores the request under key "1", with its contact time.
        assertEquals("After 6pm", evening().callbackRequests.get("1").get("contactTime").getAsString());
    }

    @Test
    public void appointmentsAreEmailed() {
        openSession();
        mHost.clickText("Ms Lee");
        mHost.clickText("16:10");
        mHost.click(android.R.id.button2);
        mHost.current().finish();
        mHost.settle();

        mHost.click(R.id.emailMyAppointmailButton);
        // The e-mail field is filled with the parent's address; TYPE_MASK_CLASS keeps only the
        // input class, which must be plain text.
        assertEquals(InputType.TYPE_CLASS_TEXT, ((TextView) AppHost.findText(ShadowDialog.getLatestDialog().getWindow().getDecorView(),
                "parent@example.com")).getInputType() & InputType.TYPE_MASK_CLASS);
        mHost.rotate();
        mHost.click(android.R.id.button1);
        assertEquals(mHost.current().getString(R.string.appointmentSent), ShadowToast.getTextOfLatestToast());
        SchoolState.Mail mail = SchoolServer.get().getState().outbox.get(0);
        assertEquals("parent@example.com", mail.to);
        // The mail lists each appointment with its date, time, teacher and subject.
        assertTrue(mail.text, mail.text.contains("2027-01-14 16:10 Ms Lee (English)"));

        synchronized (SchoolServer.get().getState()) {
            // Marking the session completed renames its row, so back and reopening shows only the
            // booked teachers.
            evening().sessions.get(0).status = "COMPLETED";
            evening().sessions.get(0).status_name = "Completed";
        }
        mHost.back();
        mHost.clickText("16:00 to 17:00 - Completed");
        assertTrue(mHost.describe(), mHost.describe().contains("[English] [Ms Lee] [Booked at 16:10]"));
        assertFalse(mHost.describe(), mHost.describe().contains("Mr Khan"));
    }

    @Test
    public void anotherParentsBookingArrivesLive() throws Exception {
        openSession();
        mHost.clickText("Ms Lee");
        assertEquals("Available", slotStatus("16:30"));

        // The co-parent books for the same student through the server; the app learns of it live
        // and the row reads as booked.
        AppHost.command("coparent", "password", "UpdateParentAvailability",
                "{\"contentId\":\"" + EVENING + "\",\"sessionId\":\"pe501s1\",\"teacherId\":\"t302\",\"time\":\"16:30\",\"status\":2}");
        mHost.settle();
        assertEquals("Ben Parent booked with Ms Lee", slotStatus("16:30"));

        // the co-parent cancels it, and the message carries another student's slot (the seed's) before this student's
        synchronized (SchoolServer.get().getState()) {
            // Removed first, so the server agrees with the message delivered next.
            evening().bookings.remove(booking("t302", "16:30"));
        }
        ((RealTimeSubjectsSlotsService) mHost.service(RealTimeSubjectsSlotsService.class)).messageReceived(new JSONObject("{\"payload\":["
                + "{\"teacherId\":\"t301\",\"teacherName\":\"Mr Khan\",\"subjectName\":\"Maths\",\"time\":\"16:00\",\"status\":2,\"studentId\":\"5107\",\"parentId\":\"7\"},"
                + "{\"teacherId\":\"t302\",\"teacherName\":\"Ms Lee\",\"subjectName\":\"English\",\"time\":\"16:30\",\"status\":1,\"studentId\":\"5002\",\"parentId\":\"2\"}]}"));
        mHost.settle();
        assertEquals("Available", slotStatus("16:30"));
    }
}
