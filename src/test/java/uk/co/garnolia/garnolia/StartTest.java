package uk.co.garnolia.garnolia;

import com.j256.ormlite.dao.DaoManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import uk.co.garnolia.garnolia.data.orm.DatabaseHelper;
import uk.co.garnolia.garnolia.service.ContextService;
import uk.co.garnolia.garnolia.ui.login.LoginActivity;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * The start: launches the app from its launcher intent and prints the screen it settles on.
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
    }
}
