package uk.co.garnolia.garnolia;

import android.widget.TextView;

import com.j256.ormlite.dao.DaoManager;

import java.lang.reflect.Method;
import java.util.Map;

import de.greenrobot.event.EventBus;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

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
 * "ID=text" types into the view with that id (in the dialog shown first; a form's field has its option's number as id;
 * a Spinner's item showing text is chosen, a SearchView's query submitted), "date yyyy-MM-dd" sets the dialog's date
 * picker, "click ID" clicks the view (ids of the app, else Android's, e.g. button1 a dialog's positive button; an id
 * may name its package, e.g. android:home), "row TEXT:ID" clicks the view ID in the list row showing TEXT,
 * "row TEXT:ID=text" types into it, "text TEXT" taps the view showing TEXT (in the dialog shown, then an open drawer,
 * first), "menu ID" chooses an options menu item, "tab N" the tab at position N, "back" presses Back (a dialog shown
 * takes it), "allow" taps Allow on the system's permission dialog, "web" follows the shown web page's link back to the
 * app, "billing pays" sets the card gateway and PayPal stand-ins to pay (the run's own call), "as USER:PASSWORD COMMAND
 * BODY" sends the stand-in a command as another account logged in elsewhere, "call CLASS.METHOD ARG,..." calls the app
 * (below), "push NAME=VALUE&..." sends the app a GCM message, "notification" taps the last notification, "stop" ends
 * the app's process and "launch" starts it from its launcher; the screen is printed after each step, and the intent of
 * another app the app opens.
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
        // After launch, every ORM class must have its table.
        for (Class table : DatabaseHelper.sOrmClasses) {
            assertTrue(table.getSimpleName(), DaoManager.createDao(ContextService.getDbHelper().getConnectionSource(), table).isTableExists());
        }

        // Counts the external intents already printed, so each is printed once across all steps.
        int opened = 0;
        // An unset property gives one empty step, which matches nothing and is skipped.
        for (String step : System.getProperty("garnolia.steps", "").split(";")) {
            step = step.trim();
            if (step.startsWith("click ")) {
                host.click(id(step.substring(6).trim()));
            } else if (step.startsWith("row ")) {
                // The row is the part before the first '='. The last ':' splits it, so TEXT may
                // itself contain ':'. For example, "row Ski trip:container" clicks container in
                // the row showing "Ski trip".
                String row = step.split("=", 2)[0].substring(4);
                String rowText = row.substring(0, row.lastIndexOf(':')).trim();
                int viewId = id(row.substring(row.lastIndexOf(':') + 1));
                if (step.contains("=")) {
                    ((TextView) host.inRow(rowText, viewId)).setText(step.substring(step.indexOf('=') + 1));
                    host.settle();
                } else {
                    host.clickInRow(rowText, viewId);
                }
            } else if (step.startsWith("text ")) {
                host.clickText(step.substring(5).trim());
            } else if (step.startsWith("menu ")) {
                host.clickMenu(id(step.substring(5).trim()));
            } else if (step.startsWith("tab ")) {
                host.clickTab(Integer.parseInt(step.substring(4).trim()));
            } else if (step.equals("web")) {
                host.leaveWebPage();
            } else if (step.equals("back")) {
                host.back();
            } else if (step.equals("allow")) {
                host.allow();
            } else if (step.startsWith("as ")) {
                // Splits on a space or ':' into at most 4 parts: user, password, command, then the
                // body kept whole with its spaces and colons.
                String[] call = step.substring(3).split("[ :]", 4);
                AppHost.command(call[0], call[1], call[2], call[3]);
                host.settle();
            } else if (step.startsWith("date ")) {
                host.pickDate(step.substring(5).trim());
            } else if (step.startsWith("call ")) {
                call(host, step.substring(5).trim());
            } else if (step.startsWith("push ")) {
                host.push(step.substring(5));
            } else if (step.equals("notification")) {
                host.openNotification();
            } else if (step.equals("stop")) {
                host.stop();
            } else if (step.equals("launch")) {
                host.launch();
            } else if (step.equals("billing pays")) {
                CardGateway.setPaying(true);
                PayPal.setApproving(true);
            } else if (step.contains("=")) {
                host.type(id(step.substring(0, step.indexOf('='))), step.substring(step.indexOf('=') + 1));
                host.settle();
            } else {
                // Unrecognised steps print nothing.
                continue;
            }
            System.out.println("> " + step + "\n" + host.describe());
            for (; opened < host.mExternalIntents.size(); opened++) {
                System.out.println("(opens in another app: " + host.mExternalIntents.get(opened) + ")");
            }
            // Cleared so this step's toast isn't taken as the latest after the next step.
            ShadowToast.reset();
        }
    }

    /**
     * Calls the app's public static method CLASS.METHOD (under the app's package) with the arguments after a space,
     * separated by ',' (a map as KEY=VALUE&...), and prints the events the app posts meanwhile.
     */
    private static void call(AppHost host, String call) throws Exception {
        String name = call.split(" ", 2)[0];
        // The -1 limit keeps empty arguments: "a," gives "a" and "". A call with no space passes
        // no arguments.
        String[] args = call.contains(" ") ? call.split(" ", 2)[1].split(",", -1) : new String[0];
        // The class name is relative to the app's package: "x.Y.m" loads the package's x.Y and
        // calls m.
        Class<?> type = Class.forName(BuildConfig.class.getPackage().getName() + "." + name.substring(0, name.lastIndexOf('.')));
        for (Method method : type.getMethods()) {
            // The first public method with that name and argument count is used. Between overloads
            // of the same count, getMethods() fixes no order.
            if (method.getName().equals(name.substring(name.lastIndexOf('.') + 1)) && method.getParameterCount() == args.length) {
                Object[] values = new Object[args.length];
                for (int i = 0; i < args.length; i++) {
                    // Map parameters get the parsed pairs and every other parameter gets the raw
                    // string, so only String or Map parameters can be filled.
                    values[i] = Map.class.isAssignableFrom(method.getParameterTypes()[i]) ? AppHost.pairs(args[i]) : args[i];
                }
                // Registered only around the call and the settle, so only events posted meanwhile
                // are printed.
                Object printer = new Object() {
                    public void onEvent(Object event) {
                        System.out.println(event);
                    }
                };
                EventBus.getDefault().register(printer);
                // The null receiver means only static methods can be called.
                method.invoke(null, values);
                host.settle();
                EventBus.getDefault().unregister(printer);
                return;
            }
        }
        throw new AssertionError("No method " + name);
    }

    private static int id(String name) {
        int id = RuntimeEnvironment.getApplication().getResources().getIdentifier(name.trim(), "id", BuildConfig.class.getPackage().getName());
        // Falls back to Android's ids, and gives 0 if neither has the name. A name like
        // android:home carries its own package, which getIdentifier uses instead.
        return id != 0 ? id : RuntimeEnvironment.getApplication().getResources().getIdentifier(name.trim(), "id", "android");
    }
}
