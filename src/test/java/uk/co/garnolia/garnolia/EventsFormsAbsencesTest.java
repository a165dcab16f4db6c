/*
 * Exercises the events, forms and absence screens, then checks each action in SchoolServer's state
 * for the first account: event responses, form answers keyed by form and option id, and
 * connections. The form tests change the server's form JSON through widgets() and option() before
 * the app fetches it. This reaches cases the default data lacks: an option with an empty id, a
 * cleared title and a form long enough to need scrolling. The absence test first marks a
 * connection as connected, then goes through the launcher, login and PIN by hand.
 */
package uk.co.garnolia.garnolia;

import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import uk.co.garnolia.garnolia.stubs.SchoolServer;
import uk.co.garnolia.garnolia.stubs.SchoolState;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Events, forms and absence reporting, from the launcher against the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
public class EventsFormsAbsencesTest {
    /**
     * JUnit makes a new instance for each test, so each test gets its own host.
     */
    private final AppHost mHost = new AppHost();

    /**
     * Every server-side check reads accounts.get(0), the account that the "parent" login uses in
     * these tests.
     */
    private static SchoolState.Account account() {
        return SchoolServer.get().getState().accounts.get(0);
    }

    /**
     * Unlike describe() matching, this looks for a single view through AppHost.findText on the
     * whole decor view, so the text must belong to one view.
     */
    private boolean shows(String text) {
        return AppHost.findText(mHost.current().getWindow().getDecorView(), text) != null;
    }

    @Test
    public void eventResponseIsKeptAndShownAgain() {
        mHost.logInToHome();
        mHost.click(R.id.menuEvents);
        mHost.clickInRow("Christmas concert", R.id.itemHolder);
        mHost.click(R.id.attending);
        // android.R.id.button1 is the dialog's positive button; the server then holds response 1
        // for the first event.
        mHost.click(android.R.id.button1);
        assertEquals(1, account().events.get(0).response);

        mHost.back();
        mHost.clickInRow("Christmas concert", R.id.itemHolder);
        // The attending message and the "change it" link are joined with one space, so the check
        // expects them in a single view.
        String going = mHost.current().getString(R.string.youAreAttendingThisEvent) + " " + mHost.current().getString(R.string.changeIt);
        assertTrue(mHost.describe(), shows(going));
    }

    @Test
    public void formIsRefusedWhileARequiredAnswerIsMissingThenSent() {
        mHost.logInToHome();
        mHost.click(R.id.menuForms);
        mHost.clickInRow("Science Museum trip consent", R.id.itemHolder);
        mHost.click(R.id.sendForm);
        assertEquals(mHost.current().getString(R.string.thisFormHasNotBeenCompleted), ShadowToast.getTextOfLatestToast());
        // The refused send leaves no answers at all under form "301".
        assertTrue(account().formAnswers.get("301") == null);

        AppHost.findText(mHost.current().getWindow().getDecorView(), "Yes").performClick();
        mHost.type(30171, "Pat Parent 07700900123"); // a form's fields have their option's id
        mHost.type(30191, "pat@example.com");
        mHost.click(R.id.sendForm);
        // Answers are stored by form id and then option id, so the email sits under "301" and
        // "30191".
        assertEquals("pat@example.com", account().formAnswers.get("301").get("30191"));

        mHost.back();
        mHost.clickInRow("Science Museum trip consent", R.id.itemHolder);
        // Once the form is sent, reopening it shows the saved answer and hides the send button.
        assertTrue(mHost.describe(), shows("pat@example.com") && !mHost.current().findViewById(R.id.sendForm).isShown());
    }

    /** the widgets of this form on the stand-in server */
    private static JsonArray widgets(int form) {
        // form is a position in the server's forms list, not a form id; the widgets come from the
        // first entry of that form's "content" array.
        return SchoolServer.get().getState().forms.get(form).getAsJsonArray("content").get(0).getAsJsonObject().getAsJsonArray("widgets");
    }

    /** the first option of this widget of this form on the stand-in server */
    private static JsonObject option(int form, int widget) {
        return widgets(form).get(widget).getAsJsonObject().getAsJsonArray("options").get(0).getAsJsonObject();
    }

    @Test
    public void aMissingRequiredDateIsMarkedAndFieldsWithoutAnIdAreShown() {
        JsonObject date = option(0, 7); // Date of the last tetanus jab
        // The option gets an empty id and is made required, and its missing-value error is then
        // looked for on the R.id.dateOfBirth view.
        date.addProperty("_id", "");
        date.addProperty("required", 1);
        mHost.logInToHome();
        mHost.click(R.id.menuForms);
        mHost.clickInRow("Science Museum trip consent", R.id.itemHolder);
        mHost.click(R.id.sendForm);
        assertEquals("Field is required", String.valueOf(((TextView) mHost.current().findViewById(R.id.dateOfBirth)).getError()));

        // The second form is changed only after the first has been opened, but before its own
        // screen is opened.
        option(1, 2).addProperty("_id", ""); // Suggestions, a text field
        mHost.back();
        mHost.clickInRow("Lunch menu survey", R.id.itemHolder);
        assertTrue(mHost.describe(), shows("Suggestions"));
    }

    @Test
    @Config(qualifiers = "h320dp")
    public void aTitleShowsOnAFieldBelowOneWithout() {
        JsonArray widgets = widgets(0);
        // Widget 4 loses its title, and the six paragraphs, with ids "3020" to "3025", push the
        // new titled check-box widget "3030" off a 320dp-high screen.
        widgets.get(4).getAsJsonObject().addProperty("title", ""); // Dietary needs
        for (int i = 0; i < 6; i++) {
            widgets.add(new JsonParser().parse("{\"_id\": \"302" + i + "\", \"type\": \"display-paragraph\", \"content\": \"Note " + i + "\"}"));
        }
        widgets.add(new JsonParser().parse("{\"_id\": \"3030\", \"type\": \"input-check-boxes\", \"title\": \"Anything else?\", \"desc\": \"\","
                + " \"options\": [{\"_id\": \"30301\", \"text\": \"Packed lunch\", \"required\": 0}]}"));
        mHost.logInToHome();
        mHost.click(R.id.menuForms);
        mHost.clickInRow("Science Museum trip consent", R.id.itemHolder);
        ((RecyclerView) mHost.current().findViewById(R.id.recyclerView)).scrollBy(0, 100000);
        mHost.settle();
        assertTrue(mHost.describe(), mHost.describe().contains("[Anything else?]"));
    }

    @Test
    public void absenceIsReportedAndListedButNotForAChildWithReportingOff() {
        // The first connection is set to connected before login, so this flow goes from login
        // straight to PIN entry without the fab tap that LoginTest uses.
        account().connections.get(0).status = SchoolState.ChildConnection.CONNECTED;
        mHost.launch();
        mHost.type(R.id.username, "parent");
        mHost.type(R.id.password, "password");
        mHost.click(R.id.login);
        mHost.enterPin("1234");
        mHost.click(R.id.menuAbsences);

        mHost.clickInRow("Ben Parent", R.id.itemHolder);
        mHost.type(R.id.startDate, "2026-12-14");
        mHost.type(R.id.reason, "Dentist");
        mHost.type(R.id.length, "1");
        mHost.type(R.id.timeOfDay, "AM");
        mHost.click(R.id.report);
        // The reported row joins the start date, the length in brackets, the reason and
        // "Reported".
        assertTrue(mHost.describe(), shows("2026-12-14 (1) Dentist - Reported"));

        mHost.back();
        mHost.clickInRow("Amy Parent", R.id.itemHolder);
        // The second child's screen must show the reporting-off view instead of a report form.
        assertTrue(mHost.describe(), mHost.current().findViewById(R.id.absenceReportingOff).isShown());
    }
}
