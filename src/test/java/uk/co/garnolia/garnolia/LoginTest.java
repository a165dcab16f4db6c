/*
 * Walks the sign-in path of login, connections, PIN and home, along with its side routes: wrong
 * password, password reset, a rejected connection, log out and a kept account on restart. Server
 * effects are read back from SchoolServer's first account and state: connection statuses, sessions
 * and the outbox. logIn() starts from the launcher each time and stops on whatever screen follows
 * login. From there, the fab leaves the connections screen for the PIN, and enterPin() first
 * asserts that the PIN screen is current.
 */
package uk.co.garnolia.garnolia;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowViewRootImpl;

import uk.co.garnolia.garnolia.stubs.SchoolServer;
import uk.co.garnolia.garnolia.stubs.SchoolState;
import uk.co.garnolia.garnolia.ui.connections.ConnectionsActivity;
import uk.co.garnolia.garnolia.ui.home.HomeActivity;
import uk.co.garnolia.garnolia.ui.login.LoginActivity;
import uk.co.garnolia.garnolia.ui.pin.PinActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Log in, forgotten password, connections, PIN and log out, from the launcher against the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    private final AppHost mHost = new AppHost();

    /**
     * Launches the app anew and leaves it on the screen that follows login: LoginActivity when
     * refused, ConnectionsActivity otherwise in these tests.
     */
    private void logIn(String password) {
        mHost.launch();
        mHost.type(R.id.username, "parent");
        mHost.type(R.id.password, password);
        mHost.click(R.id.login);
    }

    /**
     * Fails with the current screen's description if the PIN screen isn't showing, rather than
     * typing into another screen.
     */
    private void enterPin(String pin) {
        assertTrue(mHost.describe(), mHost.current() instanceof PinActivity);
        mHost.enterPin(pin);
    }

    /**
     * The numbers are joined with hyphens and no zero padding, so a one-digit month or day stays
     * one digit; button1 confirms the date dialog.
     */
    private void acceptAmy(int year, int month, int day) {
        mHost.clickInRow("Garnolia Primary School", R.id.accept);
        mHost.pickDate(year + "-" + month + "-" + day);
        mHost.click(android.R.id.button1);
    }

    /**
     * A missing child id throws an AssertionError naming it.
     */
    private static int connectionStatus(String childId) {
        for (SchoolState.ChildConnection connection : SchoolServer.get().getState().accounts.get(0).connections) {
            if (connection.childId.equals(childId)) {
                return connection.status;
            }
        }
        throw new AssertionError(childId);
    }

    @Test
    public void wrongPasswordIsRefused() {
        logIn("wrong");
        assertTrue(mHost.current() instanceof LoginActivity);
        assertEquals("Invalid username or password", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void forgottenPasswordSendsResetOnlyToAKnownEmail() {
        mHost.launch();
        // An address the server doesn't know is refused with the emailInvalid toast and nothing
        // reaches the outbox; a known address gets the reset e-mail.
        mHost.type(R.id.username, "nobody@example.com");
        mHost.click(R.id.forgottenPassword);
        assertEquals(mHost.current().getString(R.string.emailInvalid), ShadowToast.getTextOfLatestToast());
        assertTrue(SchoolServer.get().getState().outbox.isEmpty());

        mHost.type(R.id.username, "parent@example.com");
        mHost.click(R.id.forgottenPassword);
        assertEquals("parent@example.com", SchoolServer.get().getState().outbox.get(0).to);
    }

    @Test
    public void logInThroughConnectionsAndPinToHome() {
        logIn("password");
        assertTrue(mHost.describe(), mHost.current() instanceof ConnectionsActivity);

        acceptAmy(2014, 4, 9);
        // A wrong date of birth is refused and the connection stays PENDING; only the matching
        // date connects child 5001.
        assertEquals("The date of birth does not match our records", ShadowToast.getTextOfLatestToast());
        assertEquals(SchoolState.ChildConnection.PENDING, connectionStatus("5001"));
        acceptAmy(2015, 4, 9);
        assertEquals(SchoolState.ChildConnection.CONNECTED, connectionStatus("5001"));

        mHost.click(R.id.fab);
        assertTrue(mHost.describe(), mHost.current() instanceof PinActivity);
        // the soft keyboard's delete in the empty third box goes back to the second, keeping its digit
        mHost.type(R.id.pin1, "1");
        mHost.type(R.id.pin2, "2");
        View pin3 = mHost.current().findViewById(R.id.pin3);
        ((ShadowViewRootImpl) Shadow.extract(pin3.getViewRootImpl())).callWindowFocusChanged(true); // the window typed in has focus
        // Keys are sent through the input connection of the empty third box, as a soft keyboard
        // sends them, not as hardware key presses.
        InputConnection keyboard = pin3.onCreateInputConnection(new EditorInfo());
        keyboard.sendKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
        keyboard.sendKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DEL));
        mHost.settle();
        TextView pin2 = (TextView) mHost.current().findViewById(R.id.pin2);
        // Focus moves back to the second box and its "2" is kept.
        assertTrue(pin2.isFocused() && "2".equals(pin2.getText().toString()));
        enterPin("1234");
        assertTrue(mHost.describe(), mHost.current() instanceof HomeActivity);
    }

    @Test
    public void rejectedConnectionIsKeptOnTheServer() {
        logIn("password");
        mHost.clickInRow("Garnolia Primary School", R.id.reject);
        assertEquals(SchoolState.ChildConnection.REJECTED, connectionStatus("5001"));
    }

    @Test
    @Config(qualifiers = "h480dp")
    public void aConnectionLeftAcceptingKeepsItsRowWhenTheListScrolls() {
        // Twenty more schools, each with a connection for child 5002, make the 480dp list long
        // enough that scrolling away and back rebinds the first row.
        SchoolState state = SchoolServer.get().getState();
        for (int i = 1; i <= 20; i++) {
            SchoolState.Organisation school = new SchoolState.Organisation();
            school.id = "90" + i;
            school.name = "School " + i;
            state.organisations.add(school);
            SchoolState.ChildConnection connection = new SchoolState.ChildConnection();
            connection.organisationId = school.id;
            connection.childId = "5002";
            state.accounts.get(0).connections.add(connection);
        }
        logIn("password");
        mHost.clickInRow("Garnolia Primary School", R.id.accept);
        mHost.back(); // no date of birth given
        RecyclerView list = (RecyclerView) mHost.current().findViewById(R.id.recyclerView);
        // Scrolling to the end and back makes the accepting row go through binding again before it
        // is accepted.
        list.scrollBy(0, 100000);
        list.scrollBy(0, -100000);
        mHost.settle();

        acceptAmy(2015, 4, 9);
        assertEquals(SchoolState.ChildConnection.CONNECTED, connectionStatus("5001"));
    }

    @Test
    public void pinUnlocksOnlyWithTheRightPinAndLogOutEndsTheSession() {
        logIn("password");
        mHost.click(R.id.fab);
        enterPin("1234");
        mHost.click(R.id.menuLogout);
        assertTrue(mHost.describe(), mHost.current() instanceof LoginActivity);
        // Log out must also end the session on the server, not only return to the login screen.
        assertTrue(SchoolServer.get().getState().sessions.isEmpty());

        mHost.type(R.id.username, "parent");
        mHost.type(R.id.password, "password");
        mHost.click(R.id.login);
        mHost.click(R.id.fab);
        // A wrong PIN shows the incorrectPin text in the error view and stays on the PIN screen,
        // so the right PIN can then be entered.
        enterPin("4321");
        assertEquals(mHost.current().getString(R.string.incorrectPin), ((TextView) mHost.current().findViewById(R.id.error)).getText().toString());
        enterPin("1234");
        assertTrue(mHost.describe(), mHost.current() instanceof HomeActivity);
    }

    @Test
    public void keptAccountStartsPastLogin() {
        logIn("password");
        mHost.click(R.id.fab);
        enterPin("1234");
        // the account is kept without its password
        SharedPreferences preferences = mHost.current().getSharedPreferences(mHost.current().getString(R.string.preferences_file), Context.MODE_PRIVATE);
        // No stored preference value equals the password typed at login.
        assertFalse(preferences.getAll().containsValue("password"));
        // the tenth open asks to rate the app; rating it on a device with no app store goes on
        preferences.edit().putInt("RATE_ME_OPEN_COUNT", 9).commit();
        // Makes Robolectric refuse to start an activity that nothing resolves, as on a device
        // without an app store.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        mHost.restart();
        // button1, the dialog's positive button, chooses to rate; after that the kept account goes
        // on to HomeActivity, not to login.
        mHost.click(android.R.id.button1);
        assertFalse(mHost.describe(), mHost.current() instanceof LoginActivity);
        assertTrue(mHost.describe(), mHost.current() instanceof HomeActivity);
    }
}
