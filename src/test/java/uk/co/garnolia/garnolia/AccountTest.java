/*
 * Each test logs in through AppHost, records every event EventBus posts from then on, drives an
 * interactor or the UI, and checks both the posted events and the state SchoolServer holds.
 * event() is the single way to wait and read results: it calls mHost.settle() and then returns the
 * newest recorded event of a type. Because of that, a test clears mEvents before repeating a call
 * whose earlier success event would otherwise satisfy the check. logIn must come first, since
 * recording only starts there.
 */
package uk.co.garnolia.garnolia;

import android.app.Notification;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import de.greenrobot.event.EventBus;
import uk.co.garnolia.garnolia.data.orm.models.NotificationSetting;
import uk.co.garnolia.garnolia.interactors.local.LoginQueryInteractor;
import uk.co.garnolia.garnolia.interactors.server.LoginInteractor;
import uk.co.garnolia.garnolia.interactors.server.ProfileInteractor;
import uk.co.garnolia.garnolia.interactors.server.SendFeedbackInteractor;
import uk.co.garnolia.garnolia.stubs.SchoolServer;
import uk.co.garnolia.garnolia.stubs.SchoolState;
import uk.co.garnolia.garnolia.ui.common.activity.SinglePaneActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The account calls (profile, password, notification settings, feedback) and push notifications, against the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {
    private final AppHost mHost = new AppHost();
    /**
     * Synchronised because EventBus delivers onEvent on the posting thread, which need not be the
     * test thread.
     */
    private final List<Object> mEvents = Collections.synchronizedList(new ArrayList<>());

    /**
     * Reads the first account in SchoolServer's current state on each call, so assertions see
     * changes the app has made on the server.
     */
    private static SchoolState.Account account() {
        return SchoolServer.get().getState().accounts.get(0);
    }

    /** Logs in to Home, then records every event the app posts. */
    private void logIn() {
        mHost.logInToHome();
        // An onEvent that takes Object receives every posted event type. The subscriber is
        // registered after login, so login's own events are not recorded.
        EventBus.getDefault().register(new Object() {
            public void onEvent(Object event) {
                mEvents.add(event);
            }
        });
    }

    /** the last event of this type posted */
    private <T> T event(Class<T> type) {
        mHost.settle();
        // Searches newest first, so after a repeated call the latest event of the type is
        // returned.
        for (int i = mEvents.size() - 1; i >= 0; i--) {
            if (type.isInstance(mEvents.get(i))) {
                return type.cast(mEvents.get(i));
            }
        }
        // Lists every recorded event, to show what arrived instead.
        throw new AssertionError("no " + type.getSimpleName() + " in " + mEvents);
    }

    @Test
    public void profileIsFetchedAndUpdated() {
        logIn();
        ProfileInteractor.fetchPersonalDetailsFromServer();
        assertEquals("Pat", event(ProfileInteractor.FetchPersonalDetailsSuccessEvent.class).getUserAccount().getFirstName());

        ProfileInteractor.updateAccountDetails("Mr", "Sam", "Parent", "sam@example", "07700900999", "01632960999",
                "2 School Lane", "Garnolia", "", "", "", "", "GA1 2BB", "M", "1979-01-02");
        // The first address is rejected with this error; the next call, with a fuller address,
        // must succeed.
        assertEquals("Please enter a valid e-mail address", event(ProfileInteractor.UpdateAccountDetailsErrorEvent.class).getError());
        ProfileInteractor.updateAccountDetails("Mr", "Sam", "Parent", "sam@example.com", "07700900999", "01632960999",
                "2 School Lane", "Garnolia", "", "", "", "", "GA1 2BB", "M", "1979-01-02");
        assertEquals("Sam", event(ProfileInteractor.UpdateAccountDetailsSuccessEvent.class).getUserAccount().getFirstName());
        // Cleared so the next check can only pass on the new fetch's event, not the earlier one.
        mEvents.clear();
        ProfileInteractor.fetchPersonalDetailsFromServer();
        assertEquals("GA1 2BB", event(ProfileInteractor.FetchPersonalDetailsSuccessEvent.class).getUserAccount().getPostCode());
        // The new address must be held by the server, not only by the app.
        assertEquals("sam@example.com", account().email);
    }

    @Test
    public void passwordIsChangedOnlyWithTheOldOneAndTheNewOneLogsIn() {
        logIn();
        ProfileInteractor.updatePassword("wrong", "secret");
        assertEquals("Your current password is not correct", event(ProfileInteractor.UpdatePasswordErrorEvent.class).getError());
        // A refused change must leave the server's password as it was.
        assertEquals("password", account().password);

        ProfileInteractor.updatePassword("password", "secret");
        event(ProfileInteractor.UpdatePasswordSuccessEvent.class);
        // After the change, the old password must fail and the new one must succeed.
        LoginInteractor.login("parent", "password");
        event(LoginInteractor.LoginFailedEvent.class);
        LoginInteractor.login("parent", "secret");
        event(LoginInteractor.LoginSucceededEvent.class);
    }

    @Test
    public void notificationSettingsAreSavedAndReadBack() {
        logIn();
        LoginInteractor.fetchNotificationSettings();
        assertEquals(2, event(LoginInteractor.FetchNotificationSettingsSuccessEvent.class).getNotificationSettings().size());
        HashMap<String, String> settings = new HashMap<>();
        settings.put("1", "1");
        settings.put("2", "0");
        // Setting ids map to "1" or "0". The checks below expect id 1 to read back as instant 0,
        // summary 1, and id 2 as instant 1, summary 0.
        LoginInteractor.updateNotificationSettings(settings);
        event(LoginInteractor.UpdateNotificationSettingsSuccessEvent.class);

        // Read first from the local store and then fetched from the server again; both must give
        // the same flags.
        LoginQueryInteractor.queryForNotificationSettings();
        assertEquals("1:0/1 2:1/0 ", flags(event(LoginQueryInteractor.QueryForNotificationSettingsEvent.class).getNotificationSettings()));
        mEvents.clear();
        LoginInteractor.fetchNotificationSettings();
        assertEquals("1:0/1 2:1/0 ", flags(event(LoginInteractor.FetchNotificationSettingsSuccessEvent.class).getNotificationSettings()));
    }

    /** "id:instantEmail/summaryEmail " per setting */
    private static String flags(List<NotificationSetting> settings) {
        StringBuilder flags = new StringBuilder();
        for (NotificationSetting setting : settings) {
            // For example, id 1 with instant 0 and summary 1 appends "1:0/1 ". The order of
            // entries follows the list.
            flags.append(setting.getId()).append(':').append(setting.getInstantEmail()).append('/').append(setting.getSummaryEmail()).append(' ');
        }
        return flags.toString();
    }

    @Test
    public void feedbackIsRecorded() {
        logIn();
        SendFeedbackInteractor.sendFeedback("Thank you for the app");
        event(SendFeedbackInteractor.sendFeedbackSuccessEvent.class);
        // The first feedback entry recorded by the server must carry the text that was sent.
        assertEquals("Thank you for the app", SchoolServer.get().getState().feedback.get(0).get("message").getAsString());
    }

    @Test
    public void logOutRemovesTheGcmToken() {
        logIn();
        // Login registers one GCM token for the account, and the logout menu item must remove it
        // from the server.
        assertEquals(1, account().gcmTokens.size());
        mHost.click(R.id.menuLogout);
        assertEquals(0, account().gcmTokens.size());
    }

    @Test
    public void pushMessageForAnEmailOpensItFromAColdStart() throws Exception {
        logIn();
        assertEquals(1, account().gcmTokens.size());
        // The push is given as title, message and feed ids, and must produce exactly one
        // notification with that title.
        mHost.push("title=Science Museum trip&message=Please sign the trip letter&feedids=[\"organisations-email_1001\"]");
        List<Notification> shown = mHost.notifications();
        assertEquals(1, shown.size());
        assertEquals("Science Museum trip", shadowOf(shown.get(0)).getContentTitle());

        // The app is stopped before the notification is opened, so the email opens from a cold
        // start. Its attachment name must appear on a SinglePaneActivity, and mHost.describe() is
        // the failure message.
        mHost.stop();
        mHost.openNotification();
        assertTrue(mHost.describe(), mHost.current() instanceof SinglePaneActivity);
        assertTrue(mHost.describe(), AppHost.findText(mHost.current().getWindow().getDecorView(), "Trip letter.txt") != null);
    }
}
