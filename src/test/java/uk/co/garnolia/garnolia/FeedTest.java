/*
 * Checks the home feed and its menus against SchoolServer's first account. The cases are unread
 * badges, opening a message, star, archive and restore, an SMS the app has not fetched, paging and
 * attachment download. Each action is checked on the server through the account's FeedState flags
 * (read, starred, archived), found by item(), and on screen through shows() or badge(). Message
 * content is kept in the state's feedItems while each account's flags are in its feed list, so
 * addSmsOnServer adds to both.
 */
package uk.co.garnolia.garnolia;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import uk.co.garnolia.garnolia.stubs.SchoolServer;
import uk.co.garnolia.garnolia.stubs.SchoolState;
import uk.co.garnolia.garnolia.ui.common.activity.CommonActivityParent;
import uk.co.garnolia.garnolia.ui.common.activity.SinglePaneActivity;
import uk.co.garnolia.garnolia.ui.home.HomeActivity;
import uk.co.garnolia.garnolia.utils.ActivityUtils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Home and the message feed, from the launcher against the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
public class FeedTest {
    private final AppHost mHost = new AppHost();

    /**
     * A missing id throws an AssertionError carrying that id, so the test fails naming the item
     * instead of with a NullPointerException.
     */
    private static SchoolState.FeedState item(String id) {
        for (SchoolState.FeedState item : SchoolServer.get().getState().accounts.get(0).feed) {
            if (item.id.equals(id)) {
                return item;
            }
        }
        throw new AssertionError(id);
    }

    /**
     * The count view is looked up inside the menu entry. A hidden count reads as "", so the test
     * can't tell a count dropped to zero from no badge.
     */
    private String badge(int menuId) {
        TextView count = (TextView) mHost.current().findViewById(menuId).findViewById(R.id.count);
        return count.getVisibility() == View.VISIBLE ? count.getText().toString() : "";
    }

    /**
     * Finds a single view by its text, through AppHost.findText on the whole decor view.
     */
    private boolean shows(String text) {
        return AppHost.findText(mHost.current().getWindow().getDecorView(), text) != null;
    }

    @Test
    public void homeListsEmailsAndOpeningOneReadsItAndLowersTheBadge() {
        mHost.logInToHome();
        assertTrue(mHost.describe(), mHost.current() instanceof HomeActivity);
        assertEquals("1", badge(R.id.menuEmail));
        assertEquals("1", badge(R.id.menuSms));
        assertTrue(mHost.describe(), shows("Science Museum trip") && shows("Christmas concert tickets"));

        mHost.clickInRow("Science Museum trip", R.id.itemHolder);
        assertTrue(mHost.describe(), mHost.current() instanceof SinglePaneActivity);
        assertTrue(mHost.describe(), shows("Science Museum trip") && shows("Trip letter.txt"));
        // Opening the message sets read to 1 on the server, and after Back the e-mail badge is
        // hidden.
        assertEquals(1, item("organisations-email_1001").read);

        mHost.back();
        assertEquals("", badge(R.id.menuEmail));
    }

    @Test
    public void starArchiveAndReadChangeTheServerAndTheList() {
        mHost.logInToHome();
        // The star control in the row changes the server's starred flag without opening the
        // message.
        mHost.clickInRow("Science Museum trip", R.id.starContainer);
        assertEquals(1, item("organisations-email_1001").starred);

        mHost.clickInRow("Science Museum trip", R.id.icon);
        mHost.clickInRow("Christmas concert tickets", R.id.icon);
        mHost.clickMenu(R.id.action_read);
        // With both rows selected by their icons, action_read leaves item 1002 at read 0 on the
        // server, as checked here.
        assertEquals(0, item("organisations-email_1002").read);

        mHost.clickInRow("Science Museum trip", R.id.icon);
        mHost.clickInRow("Christmas concert tickets", R.id.icon);
        mHost.clickMenu(R.id.action_remove);
        // Removing archives both items on the server, and both rows leave the list.
        assertEquals(1, item("organisations-email_1001").archived);
        assertEquals(1, item("organisations-email_1002").archived);
        assertTrue(mHost.describe(), !shows("Science Museum trip") && !shows("Christmas concert tickets"));
    }

    @Test
    public void deletedItemIsRestored() {
        mHost.logInToHome();
        mHost.click(R.id.menuDeleted);
        assertTrue(mHost.describe(), shows("Lost property"));
        mHost.clickInRow("Lost property", R.id.icon);
        // Undo in the deleted list sets archived back to 0; the item leaves that list and shows
        // again under e-mail.
        mHost.clickMenu(R.id.action_undo);
        assertEquals(0, item("organisations-email_1003").archived);
        assertTrue(mHost.describe(), !shows("Lost property"));

        mHost.click(R.id.menuEmail);
        assertTrue(mHost.describe(), shows("Lost property"));
    }

    @Test
    public void emptyCategoryShowsNoData() {
        mHost.logInToHome();
        mHost.click(R.id.menuStarred);
        // The starred list is expected to hold this one item, so removing its star empties the
        // list and shows the noData view.
        mHost.clickInRow("Christmas concert tickets", R.id.starContainer);
        assertEquals(0, item("organisations-email_1002").starred);
        assertTrue(mHost.describe(), mHost.current().findViewById(R.id.noData).isShown());
    }

    /** an SMS, already read, that the server holds and the app has not fetched */
    private static String addSmsOnServer(int day) {
        // The id is "organisations-sms_22" plus 10 plus the day: day 1 gives
        // "organisations-sms_2211", day 20 gives "organisations-sms_2230". createdTs pads the day
        // to two digits. The account's flag is read 1, so the added SMS never raises the badge.
        SchoolState state = SchoolServer.get().getState();
        SchoolState.FeedItem notice = new SchoolState.FeedItem();
        notice.id = "organisations-sms_22" + (10 + day);
        notice.type = "organisations-sms";
        notice.subject = "Notice " + day;
        notice.msg = "Notice " + day;
        notice.createdTs = String.format("2026-11-%02dT09:00:00", day);
        notice.authorId = "102";
        notice.authorName = "Garnolia High School";
        state.feedItems.add(notice);
        SchoolState.FeedState read = new SchoolState.FeedState();
        read.id = notice.id;
        read.read = 1;
        state.accounts.get(0).feed.add(read);
        return notice.id;
    }

    @Test
    public void anSmsNotYetFetchedOpensFromTheServer() {
        mHost.logInToHome();
        String id = addSmsOnServer(20);
        // Opens the SMS by id through category 2's intent after login, so the item the app never
        // listed has to be loaded from the server.
        mHost.current().startActivity(CommonActivityParent.getCategoryActivityIntent(mHost.current(), 2, id));
        mHost.settle();
        assertTrue(mHost.describe(), mHost.current() instanceof SinglePaneActivity && shows("Notice 20"));
    }

    @Test
    @Config(qualifiers = "h480dp")
    public void pagingLoadsTheNextPageAndStopsAfterAShortOne() {
        for (int day = 1; day <= 10; day++) {
            addSmsOnServer(day);
        }
        mHost.logInToHome();
        mHost.click(R.id.menuSms);
        RecyclerView list = (RecyclerView) mHost.current().findViewById(R.id.recyclerView);
        // At 480dp the first page gives 10 rows. The observer then records any insert the adapter
        // reports past its own item count.
        assertEquals(10, list.getAdapter().getItemCount());
        List<Integer> insertedBeyondTheList = new ArrayList<>();
        list.getAdapter().registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onItemRangeInserted(int start, int count) {
                if (start + count > list.getAdapter().getItemCount()) {
                    insertedBeyondTheList.add(start);
                }
            }
        });

        list.scrollBy(0, 100000);
        mHost.settle();
        // After one scroll to the end the adapter holds 12 rows, and no insert was reported past
        // the list.
        assertEquals(12, list.getAdapter().getItemCount());
        assertTrue(insertedBeyondTheList.toString(), insertedBeyondTheList.isEmpty());

        // The time is taken before the second scroll, so isBusySince shows that the short page
        // ended the paging with no further request to the server.
        long scrolled = System.currentTimeMillis();
        list.scrollBy(0, 100000);
        mHost.settle();
        assertFalse(SchoolServer.get().isBusySince(scrolled));
    }

    @Test
    public void attachmentDownloads() throws Exception {
        mHost.logInToHome();
        mHost.clickInRow("Science Museum trip", R.id.itemHolder);
        // The expected path comes from ActivityUtils using the attachment's name and is checked
        // once the download is done.
        File file = new File(ActivityUtils.getGarnoLiaDirectory(), ActivityUtils.getFilePathFromName("Trip letter.txt"));
        // The first tap is followed by allow() and then the tap is repeated, so the file is
        // fetched after the second tap.
        mHost.clickText("Trip letter.txt");
        mHost.allow();
        mHost.clickText("Trip letter.txt");
        mHost.until(() -> read(file).contains("Science Museum trip"));

        mHost.clickText("Trip letter.txt");
        // A third tap hands the downloaded file to another app; the last external intent's data
        // must end with the file's name.
        assertEquals(file.getName(), mHost.mExternalIntents.get(mHost.mExternalIntents.size() - 1).getData().getLastPathSegment());
    }

    /**
     * Returns "" if the file is missing or can't be read, so the wait above stays false until the
     * downloaded text is there.
     */
    private static String read(File file) {
        try {
            return new String(Files.readAllBytes(file.toPath()), "UTF-8");
        } catch (java.io.IOException e) {
            return "";
        }
    }
}
