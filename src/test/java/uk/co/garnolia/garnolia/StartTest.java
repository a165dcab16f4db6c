package uk.co.garnolia.garnolia;

import com.j256.ormlite.dao.DaoManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import uk.co.garnolia.garnolia.data.orm.DatabaseHelper;
import uk.co.garnolia.garnolia.service.ContextService;
import uk.co.garnolia.garnolia.stubs.CardGateway;
import uk.co.garnolia.garnolia.stubs.PayPal;
import uk.co.garnolia.garnolia.ui.login.LoginActivity;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * The start: launches the app from its launcher intent against the stand-in server and prints the screen it
 * settles on. The system property garnolia.steps then drives it, steps separated by ';':
 * "ID=text" types into the view with that id, "click ID" clicks it, "row TEXT:ID" clicks the view ID in the list row
 * showing TEXT, "menu ID" chooses an options menu item, "tab N" the
 * tab at position N, "back" presses Back, "web" follows the
 * shown web page's link back to the app, "billing pays" sets the card gateway and PayPal stand-ins to
 * pay (the run's own call); the screen is printed after each step.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void launcherStartsToLogin() throws Exception {
        AppHost host = new AppHost();
        host.launch();
        System.out.println(host.describe());

        assertTrue(host.current() instanceof LoginActivity);
        assertNotNull(host.service(ContextService.class));
        for (Class table : DatabaseHelper.sOrmClasses) {
            assertTrue(table.getSimpleName(), DaoManager.createDao(ContextService.getDbHelper().getConnectionSource(), table).isTableExists());
        }

        for (String step : System.getProperty("garnolia.steps", "").split(";")) {
            step = step.trim();
            if (step.startsWith("click ")) {
                host.click(id(step.substring(6).trim()));
            } else if (step.startsWith("row ")) {
                host.clickInRow(step.substring(4, step.lastIndexOf(':')).trim(), id(step.substring(step.lastIndexOf(':') + 1)));
            } else if (step.startsWith("menu ")) {
                host.clickMenu(id(step.substring(5).trim()));
            } else if (step.startsWith("tab ")) {
                host.clickTab(Integer.parseInt(step.substring(4).trim()));
            } else if (step.equals("web")) {
                host.leaveWebPage();
            } else if (step.equals("back")) {
                host.current().onBackPressed();
                host.settle();
            } else if (step.equals("billing pays")) {
                CardGateway.setPaying(true);
                PayPal.setApproving(true);
            } else if (step.contains("=")) {
                host.type(id(step.substring(0, step.indexOf('='))), step.substring(step.indexOf('=') + 1));
            } else {
                continue;
            }
            System.out.println("> " + step + "\n" + host.describe());
        }
    }

    private static int id(String name) {
        return RuntimeEnvironment.getApplication().getResources().getIdentifier(name.trim(), "id", BuildConfig.class.getPackage().getName());
    }
}
