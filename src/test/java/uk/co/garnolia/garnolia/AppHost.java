package uk.co.garnolia.garnolia;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.SearchView;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.widget.DatePicker;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import de.greenrobot.event.DeviceEventBus;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import uk.co.garnolia.garnolia.gcm.GenericReceiver;
import uk.co.garnolia.garnolia.service.ContextService;
import uk.co.garnolia.garnolia.stubs.SchoolServer;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.ContentHandler;
import java.net.URLConnection;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host the app runs in under Robolectric: it starts the services and activities the app asks for,
 * and runs the main looper until the app settles.
 */
public class AppHost {
    private final Application mApp = RuntimeEnvironment.getApplication();
    private final List<ActivityController<? extends Activity>> mStack = new ArrayList<>();
    /**
     * An activity here was only paused when a translucent one covered it, so it is resumed without
     * a restart.
     */
    private final java.util.Set<Activity> mUnderTranslucent = new java.util.HashSet<>();
    private final Map<Class<?>, Service> mServices = new HashMap<>();
    /** Intents for other apps (viewers, the dialler, maps). */
    public final List<Intent> mExternalIntents = new ArrayList<>();
    /** Activities started for a result: the activity that asked, and its request code. */
    private final Map<Activity, Object[]> mRequests = new HashMap<>();

    private static AppHost sLast;
    /**
     * This 1x1 bitmap exists only to run the views' draw code; what is drawn is thrown away.
     */
    private static final Canvas FRAME = new Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888));

    /**
     * Stands in for the device's URLConnection.getContent(): Android answers the stream of any content (SchoolIcon
     * reads the school logos so), the JVM turns an image into an AWT image source.
     */
    static {
        // The factory can be set only once per JVM. A second call throws an Error, which is caught
        // below.
        try {
            URLConnection.setContentHandlerFactory(mimeType -> new ContentHandler() {
                @Override
                public Object getContent(URLConnection connection) throws IOException {
                    return connection.getInputStream();
                }
            });
        } catch (Error alreadySet) {
            // set by an earlier sandbox of this JVM
        }
    }

    /** A new run of the app: the previous test's app is ended, and the stand-in server is back at its seed. */
    public AppHost() {
        // Ends the previous test's activities and services, so they neither receive this test's
        // events nor hold its state.
        if (sLast != null) {
            sLast.shutdown();
        }
        sLast = this;
        // A fresh default bus per host, so no subscriber from an earlier test is called.
        DeviceEventBus.install();
        ContextService.setLoggedInUser(null);
        ContextService.sLoginState = ContextService.LOGIN_STATE_NOTLOGGEDIN;
        SchoolServer.start();
        // Start comes before reset, and the reset returns the server to its seed data for every
        // test.
        SchoolServer.get().reset();
    }

    public Activity launch() {
        start(mApp.getPackageManager().getLaunchIntentForPackage(mApp.getPackageName()));
        return settle();
    }

    public Activity current() {
        return mStack.isEmpty() ? null : mStack.get(mStack.size() - 1).get();
    }

    public Service service(Class<?> serviceClass) {
        return mServices.get(serviceClass);
    }

    /**
     * Runs the main looper, starting what the app asks for, until nothing happens for a while: no activity or
     * service started, the app's server and database threads idle and the stand-in server answering nothing.
     */
    public Activity settle() {
        ShadowApplication shadowApp = shadowOf(mApp);
        long start = System.currentTimeMillis(), quietSince = start;
        // Stops after 1.5s with nothing happening, or after 30s in all. Either way it returns what
        // is on screen.
        while (System.currentTimeMillis() - quietSince < 1500 && System.currentTimeMillis() - start < 30000) {
            // Each worker counts down only when its queue reaches the posted runnable, that is,
            // after all work queued before it.
            CountDownLatch workers = new CountDownLatch(2);
            ContextService.getServerQueryHandler().post(workers::countDown);
            ContextService.getsDatabaseQueryHandler().post(workers::countDown);
            // Advances the main looper's clock by 100ms, so delayed messages due in that time run.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            if (current() != null) {
                // a frame, as the device draws one: what slides by scrolling in its draw (a drawer) goes on so
                current().getWindow().getDecorView().draw(FRAME);
            }
            // Busy when either worker did not reach the latch within 50ms, or the server served a
            // request since the quiet period began.
            boolean busy = !awaitQuietly(workers) || SchoolServer.get().isBusySince(quietSince);
            // The loop's update sets busy after each intent handled.
            for (Intent intent; (intent = shadowApp.getNextStartedService()) != null; busy = true) {
                startService(intent);
            }
            for (Intent intent; (intent = shadowApp.getNextStoppedService()) != null; busy = true) {
                // Iterates over a copy because entries are removed inside the loop. Services are
                // matched by class name.
                for (Class<?> started : new ArrayList<>(mServices.keySet())) {
                    if (started.getName().equals(intent.getComponent().getClassName())) {
                        mServices.remove(started).onDestroy();
                    }
                }
            }
            for (Intent intent; (intent = shadowApp.getNextStartedActivity()) != null; busy = true) {
                Activity top = current();
                ShadowActivity.IntentForResult forResult = top == null ? null : shadowOf(top).peekNextStartedActivityForResult();
                // Only an intent equal to the one the top activity started for a result is linked
                // to that request.
                if (forResult != null && forResult.intent.filterEquals(intent)) {
                    shadowOf(top).getNextStartedActivityForResult();
                    start(intent);
                    // current() is now the new activity. Its requester and request code wait here
                    // until it finishes.
                    mRequests.put(current(), new Object[]{top, forResult.requestCode});
                } else {
                    start(intent);
                }
            }
            busy |= finishFinishing();
            busy |= isAppWorking();
            if (busy) {
                quietSince = System.currentTimeMillis();
            } else {
                // Sleeps only when quiet, giving the other threads time before the next round.
                sleep();
            }
        }
        return current();
    }

    private void startService(Intent intent) {
        try {
            Class<?> serviceClass = Class.forName(intent.getComponent().getClassName());
            Service service = mServices.get(serviceClass);
            if (service == null) {
                // One instance per service class: a later start reuses it and calls only
                // onStartCommand, as Android does.
                service = Robolectric.buildService(serviceClass.asSubclass(Service.class), intent).create().get();
                mServices.put(serviceClass, service);
            }
            // The start id is always 1.
            service.onStartCommand(intent, 0, 1);
        } catch (ClassNotFoundException e) {
            throw new RuntimeException(e);
        }
    }

    private void start(Intent intent) {
        // An intent without a component is meant for another app. It is recorded, not started.
        if (intent.getComponent() == null) {
            mExternalIntents.add(intent);
            return;
        }
        try {
            Class<? extends Activity> activityClass = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            ActivityController<? extends Activity> top = mStack.isEmpty() ? null : mStack.get(mStack.size() - 1);
            // An activity already finishing is neither paused nor stopped here; finishFinishing
            // ends it.
            if (top != null && !top.get().isFinishing()) {
                top.pause();
            }
            // The new activity is set up and resumed before the one below is stopped, matching the
            // device's order.
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(activityClass, intent).setup();
            if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0) {
                // Only the activities already on the stack are finished, not the new one. They are
                // removed on the next settle.
                for (ActivityController<? extends Activity> old : new ArrayList<>(mStack)) {
                    old.get().finish();
                }
            } else if (top != null && !top.get().isFinishing() && isTranslucent(controller.get())) {
                mUnderTranslucent.add(top.get()); // still seen, so only paused, as on a device
            } else if (top != null && !top.get().isFinishing()) {
                top.stop();
            }
            mStack.add(controller);
        } catch (ClassNotFoundException e) {
            throw new RuntimeException(e);
        }
    }

    private static boolean isTranslucent(Activity activity) {
        // A TypedArray must be recycled once read, so it is released in finally.
        android.content.res.TypedArray attributes = activity.getTheme().obtainStyledAttributes(new int[]{android.R.attr.windowIsTranslucent});
        try {
            return attributes.getBoolean(0, false);
        } finally {
            attributes.recycle();
        }
    }

    private boolean finishFinishing() {
        boolean changed = false;
        // Iterates over a copy because finished controllers are removed from the stack inside the
        // loop.
        for (ActivityController<? extends Activity> controller : new ArrayList<>(mStack)) {
            if (controller.get().isFinishing()) {
                // Taken before removal: once removed, the last controller is a different one.
                boolean wasTop = controller == mStack.get(mStack.size() - 1);
                mStack.remove(controller);
                controller.pause().stop().destroy();
                // The result goes to the requester only after the finished activity is destroyed.
                // It is keyed by the activity instance.
                Object[] request = mRequests.remove(controller.get());
                if (request != null) {
                    deliverResult((Activity) request[0], (Integer) request[1], controller.get());
                }
                // The activity now on top comes back. One kept under a translucent activity was
                // only paused, so it just resumes; any other restarts first.
                if (wasTop && !mStack.isEmpty()) {
                    ActivityController<? extends Activity> below = mStack.get(mStack.size() - 1);
                    (mUnderTranslucent.remove(below.get()) ? below : below.restart()).resume();
                }
                changed = true;
            }
        }
        return changed;
    }

    /** Clicks (as {@link #press}) the view with this id on the current screen, a shown one first, then lets the app settle. */
    public Activity click(int id) {
        return press(find(id));
    }

    /** the view with this id where a tap lands first (see {@link #onTop}), a shown one first, else on the current screen */
    private View find(int id) {
        View view = onTop(layer -> shown(layer, id));
        // Falls back to any view with the id on the screen, even a hidden one.
        view = view != null ? view : current().findViewById(id);
        if (view == null) {
            throw new AssertionError("No view " + mApp.getResources().getResourceEntryName(id) + " on " + describe());
        }
        return view;
    }

    /** what the search finds where a tap lands first: in the dialog shown, then an open drawer, then the screen */
    private View onTop(java.util.function.Function<View, View> search) {
        List<View> layers = new ArrayList<>();
        if (shownDialog() != null) {
            layers.add(shownDialog().getWindow().getDecorView());
        }
        View screen = current().getWindow().getDecorView();
        // A DrawerLayout child with a gravity is a drawer. Only an open one counts as a layer.
        View drawer = first(screen, view -> view.getParent() instanceof DrawerLayout && ((DrawerLayout.LayoutParams) view.getLayoutParams()).gravity
                != Gravity.NO_GRAVITY && ((DrawerLayout) view.getParent()).isDrawerOpen(view));
        if (drawer != null) {
            layers.add(drawer);
        }
        layers.add(screen);
        for (View layer : layers) {
            View found = search.apply(layer);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** the dialog shown, if one is */
    private static android.app.Dialog shownDialog() {
        android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        // The latest dialog may already be dismissed, and then it counts as none.
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    /**
     * Taps the view showing this text where a tap lands first (see {@link #onTop}): its nearest clickable view takes
     * the tap (as {@link #tap}), else the list item it is in.
     */
    public Activity clickText(String text) {
        View view = onTop(layer -> findText(layer, text));
        if (view == null) {
            throw new AssertionError("No " + text + " on " + describe());
        }
        // Climbs to the nearest clickable ancestor, but stops below a ListView: its rows are not
        // clickable themselves.
        while (!view.isClickable() && view.getParent() instanceof View && !(view.getParent() instanceof ListView)) {
            view = (View) view.getParent();
        }
        View tapped = view;
        if (!view.isClickable() && view.getParent() instanceof ListView) {
            ListView list = (ListView) view.getParent();
            // A row takes the tap as an item click of its list, at the row's position.
            return tap(() -> list.performItemClick(tapped, list.getPositionForView(tapped), 0));
        }
        return tap(tapped::performClick);
    }

    private static View shown(View view, int id) {
        return first(view, found -> found.getId() == id && found.isShown());
    }

    /** the first view of this view's tree that passes the test */
    public static View first(View view, java.util.function.Predicate<View> test) {
        // Depth-first in child order, with the root tested first, so the outermost match wins.
        if (test.test(view)) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = first(((ViewGroup) view).getChildAt(i), test);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** As the payer on the web page the screen's WebView shows (PayPal's): follows its link back to the app. */
    public Activity leaveWebPage() throws IOException {
        WebView webView = (WebView) current().findViewById(R.id.webview);
        try (InputStream page = new java.net.URL(shadowOf(webView).getLastLoadedUrl()).openStream()) {
            String link = new com.google.gson.JsonParser().parse(new java.io.InputStreamReader(page, "UTF-8")).getAsString();
            shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, link);
        }
        return settle();
    }

    /** Clicks the tab at this position in the screen's tab strip (a SlidingTabLayout), then lets the app settle. */
    public Activity clickTab(int position) {
        // The strip is the layout's first child, and its children are the tabs.
        ViewGroup strip = (ViewGroup) ((ViewGroup) current().findViewById(R.id.slidingTabLayout)).getChildAt(0);
        return press(strip.getChildAt(position));
    }

    /** Clicks (as {@link #press}) the view with this id in the list row that shows this text, then lets the app settle. */
    public Activity clickInRow(String rowText, int id) {
        return press(inRow(rowText, id));
    }

    /** the view with this id in the row that shows this text */
    public View inRow(String rowText, int id) {
        View row = findText(current().getWindow().getDecorView(), rowText);
        // Climbs from the text until an ancestor contains the id, so the nearest row holding that
        // view is used.
        while (row != null && row.findViewById(id) == null) {
            row = row.getParent() instanceof View ? (View) row.getParent() : null;
        }
        if (row == null) {
            throw new AssertionError("No row " + rowText + " on " + describe());
        }
        return row.findViewById(id);
    }

    /** Clicks (as {@link #tap}) a view, or the clickable part of a MaterialDesignButton (its first child). */
    private Activity press(View button) {
        // Descends through first children until a view with a click listener is found, or no child
        // is left.
        while (!button.hasOnClickListeners() && button instanceof ViewGroup && ((ViewGroup) button).getChildCount() > 0) {
            button = ((ViewGroup) button).getChildAt(0);
        }
        return tap(button::performClick);
    }

    /**
     * Taps, then lets the app settle. The main looper's work from the tap (a dialog's fragment) runs before the
     * stand-in server answers, as on a device.
     */
    private Activity tap(Runnable touch) {
        // The lock on the server's state is held until the main looper has idled.
        synchronized (SchoolServer.get().getState()) {
            touch.run();
            shadowOf(Looper.getMainLooper()).idle();
        }
        return settle();
    }

    public static View findText(View view, String text) {
        return first(view, found -> found instanceof TextView && text.equals(((TextView) found).getText().toString()));
    }

    /** Chooses the options menu item with this id on the current screen, then lets the app settle. */
    public Activity clickMenu(int id) {
        current().onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, new RoboMenuItem(id));
        return settle();
    }

    /** Logs the seed account in from the launcher, past the connections and a new PIN 1234, to Home. */
    public Activity logInToHome() {
        launch();
        type(R.id.username, "parent");
        type(R.id.password, "password");
        click(R.id.login);
        click(R.id.fab);
        return enterPin("1234");
    }

    /** Types the 4-digit PIN on the PIN screen and goes on. */
    public Activity enterPin(String pin) {
        int[] ids = {R.id.pin1, R.id.pin2, R.id.pin3, R.id.pin4};
        for (int i = 0; i < 4; i++) {
            // The PIN needs at least 4 characters; a shorter one throws here.
            type(ids[i], pin.substring(i, i + 1));
        }
        return click(R.id.next);
    }

    /** Lets the app settle until the condition holds: its server and database work runs on threads of its own. */
    public void until(BooleanSupplier condition) {
        // Up to 10 settles, each taking up to 30s.
        for (int i = 0; i < 10 && !condition.getAsBoolean(); i++) {
            settle();
        }
        if (!condition.getAsBoolean()) {
            throw new AssertionError(describe());
        }
    }

    /**
     * Types text into the view with this id in the dialog shown or on the current screen: a Spinner's item showing
     * this text is chosen, a SearchView's query is submitted.
     */
    public void type(int id, String text) {
        View view = find(id);
        if (view instanceof Spinner) {
            Spinner spinner = (Spinner) view;
            for (int i = 0; i < spinner.getCount(); i++) {
                // There is no break, so when several items show the text, the last one stays
                // selected.
                if (text.equals(String.valueOf(spinner.getItemAtPosition(i)))) {
                    spinner.setSelection(i);
                }
            }
        } else if (view instanceof SearchView) {
            ((SearchView) view).setQuery(text, true);
        } else {
            ((TextView) view).setText(text);
        }
    }

    /** Presses Back: the dialog shown takes it first, as on a device. Then lets the app settle. */
    public Activity back() {
        if (shownDialog() != null) {
            shownDialog().onBackPressed();
        } else {
            current().onBackPressed();
        }
        return settle();
    }

    /** Taps Allow on the system's dialog for the permissions the current screen asked for last, then lets the app settle. */
    public Activity allow() {
        ShadowActivity.PermissionsRequest request = shadowOf(current()).getLastRequestedPermission();
        shadowOf(mApp).grantPermissions(request.requestedPermissions);
        // A new int array is all zeros, which is PERMISSION_GRANTED for every permission.
        current().onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[request.requestedPermissions.length]);
        return settle();
    }

    /** Sets the date picker of the dialog shown to this date, yyyy-MM-dd. */
    public void pickDate(String date) {
        String[] parts = date.split("-");
        ((DatePicker) first(ShadowDialog.getLatestDialog().getWindow().getDecorView(), DatePicker.class::isInstance))
                .updateDate(Integer.parseInt(parts[0]), Integer.parseInt(parts[1]) - 1, Integer.parseInt(parts[2]));
    }

    /** Turns the device: the activity on screen is recreated from its saved state, then the app settles. */
    public Activity rotate() {
        // Only the top activity is recreated; those below stay as they are.
        mStack.get(mStack.size() - 1).recreate();
        return settle();
    }

    /** Ends the app's process and starts it again from its launcher. */
    public Activity restart() {
        stop();
        return launch();
    }

    /** Ends the app's process, as the system does: its activities, services and state in memory. */
    public void stop() {
        shutdown();
        // The static login state outlives the activities, so it is reset as a new process would
        // have it.
        ContextService.setLoggedInUser(null);
        ContextService.sLoginState = ContextService.LOGIN_STATE_NOTLOGGEDIN;
    }

    /**
     * Sends the app a GCM message with these extras (NAME=VALUE&...) from the system's GCM service, which holds
     * the permission the receiver requires, and lets it settle.
     */
    public Activity push(String extras) {
        // The category is the app's package name, which the GCM receiver filters on.
        Intent message = new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(mApp.getPackageName());
        for (Map.Entry<String, String> extra : pairs(extras).entrySet()) {
            message.putExtra(extra.getKey(), extra.getValue());
        }
        // The sender is granted the permission the broadcast requires of its receiver, as the
        // system's GCM service holds it.
        shadowOf(mApp).grantPermissions("com.google.android.c2dm.permission.SEND");
        mApp.sendOrderedBroadcast(message, "com.google.android.c2dm.permission.SEND");
        return settle();
    }

    /** the pairs of NAME=VALUE&... */
    public static HashMap<String, String> pairs(String pairs) {
        HashMap<String, String> map = new HashMap<>();
        for (String pair : pairs.split("&")) {
            // Splits at the first '=', so values may contain '=' but not '&'. A pair without '='
            // throws.
            map.put(pair.substring(0, pair.indexOf('=')), pair.substring(pair.indexOf('=') + 1));
        }
        return map;
    }

    /** the notifications shown */
    public List<android.app.Notification> notifications() {
        return shadowOf((android.app.NotificationManager) mApp.getSystemService(android.content.Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    /** Taps the notification shown last, then lets the app settle. */
    public Activity openNotification() throws android.app.PendingIntent.CanceledException {
        // Android starts an ordered broadcast with RESULT_OK, Robolectric with 0 (RESULT_CANCELED): this stands in for the device
        android.content.IntentFilter first = new android.content.IntentFilter(GenericReceiver.class.getCanonicalName());
        // The highest priority makes this receiver run before the app's receiver for the same
        // action.
        first.setPriority(1000);
        mApp.registerReceiver(new android.content.BroadcastReceiver() {
            @Override
            public void onReceive(android.content.Context context, Intent intent) {
                setResultCode(Activity.RESULT_OK);
            }
        }, first);
        // Only the last notification shown is opened.
        notifications().get(notifications().size() - 1).contentIntent.send();
        return settle();
    }

    /** Logs this account in on the stand-in server, as another phone would, and sends it a command; answers the reply. */
    public static String command(String username, String password, String command, String body) throws IOException {
        String login = post("{\"command\":\"GuestLogin\"}", "{\"username\":\"" + username + "\",\"password\":\"" + password + "\"}");
        // Pulls the uuid and session key out of the login reply. If a pattern does not match,
        // replaceAll leaves the whole reply in place.
        return post("{\"command\":\"" + command + "\",\"uuid\":\"" + login.replaceAll("(?s).*\"uuid\":\"([^\"]+)\".*", "$1")
                + "\",\"appSessionKey\":\"" + login.replaceAll("(?s).*\"appSessionKey\":\"([0-9a-f]+)\".*", "$1") + "\"}", body);
    }

    private static String post(String head, String body) throws IOException {
        java.net.HttpURLConnection connection = (java.net.HttpURLConnection) new java.net.URL(SchoolServer.get().getBaseUrl() + "/api/command").openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        try (java.io.OutputStream out = connection.getOutputStream()) {
            out.write(("{\"head\":" + head + ",\"body\":" + body + "}").getBytes("UTF-8"));
        }
        // The "\\A" delimiter reads the whole reply as one token. An empty reply throws.
        return new java.util.Scanner(connection.getInputStream(), "UTF-8").useDelimiter("\\A").next();
    }

    /** Ends every activity and service, as when the app's process ends. */
    public void shutdown() {
        for (int i = mStack.size() - 1; i >= 0; i--) {
            // only the top one is started: pausing a stopped activity would start its fragments again
            if (i == mStack.size() - 1) {
                mStack.get(i).pause().stop();
            }
            mStack.get(i).destroy();
        }
        mStack.clear();
        for (Service service : mServices.values()) {
            service.onDestroy();
        }
        mServices.clear();
        // Runs the messages that the destroy calls posted.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void deliverResult(Activity requester, int requestCode, Activity finished) {
        try {
            // onActivityResult is protected, so it is called through reflection with the finished
            // activity's result code and intent.
            Method onActivityResult = Activity.class.getDeclaredMethod("onActivityResult", int.class, int.class, Intent.class);
            onActivityResult.setAccessible(true);
            onActivityResult.invoke(requester, requestCode, shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }

    /** The activity on screen and its visible text, one line. */
    public String describe() {
        Activity activity = current();
        if (activity == null) {
            return "no activity on screen";
        }
        StringBuilder text = new StringBuilder(activity.getClass().getSimpleName()).append(":");
        collectText(activity.getWindow().getDecorView(), text);
        if (shownDialog() != null) {
            text.append(" (dialog:");
            collectText(shownDialog().getWindow().getDecorView(), text);
            text.append(")");
        }
        if (ShadowToast.getTextOfLatestToast() != null) {
            text.append(" (toast: ").append(ShadowToast.getTextOfLatestToast()).append(")");
        }
        return text.toString();
    }

    private static void collectText(View view, StringBuilder text) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView) {
            TextView textView = (TextView) view;
            // An empty field shows its hint instead.
            CharSequence shown = textView.getText().length() > 0 ? textView.getText() : textView.getHint();
            if (shown != null && shown.length() > 0) {
                text.append(" [").append(shown.toString().trim().replace("\n", " ")).append("]");
            }
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectText(((ViewGroup) view).getChildAt(i), text);
            }
        }
    }

    /** Whether one of the app's background threads is running (not waiting for work). */
    private static boolean isAppWorking() {
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            String name = thread.getName();
            // App threads are recognised by name. Only running ones count; a thread waiting for
            // work counts as idle.
            if (thread != Thread.currentThread() && thread.getState() == Thread.State.RUNNABLE && (name.endsWith("QueryThread") || name.startsWith("Thread-")
                    || name.startsWith("pool-") || name.startsWith("AsyncTask") || name.startsWith("Retrofit-"))) {
                return true;
            }
        }
        return false;
    }

    /** whether the app's worker threads reached the latch within a short while */
    private static boolean awaitQuietly(CountDownLatch workers) {
        try {
            // 50ms per round. An interrupt counts as not reached and keeps the interrupt flag set.
            return workers.await(50, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return false;
        }
    }

    private static void sleep() {
        try {
            Thread.sleep(20);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
