package uk.co.garnolia.garnolia;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host the app runs in under Robolectric: it starts the services and activities the app asks for,
 * and runs the main looper until the app settles.
 */
public class AppHost {
    private final Application mApp = RuntimeEnvironment.getApplication();
    private final List<ActivityController<? extends Activity>> mStack = new ArrayList<>();
    private final Map<Class<?>, Service> mServices = new HashMap<>();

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

    /** Runs the main looper, starting what the app asks for, until nothing happens for a while. */
    public Activity settle() {
        ShadowApplication shadowApp = shadowOf(mApp);
        long start = System.currentTimeMillis(), quietSince = start;
        while (System.currentTimeMillis() - quietSince < 1500 && System.currentTimeMillis() - start < 30000) {
            shadowOf(Looper.getMainLooper()).idle();
            boolean busy = false;
            for (Intent intent; (intent = shadowApp.getNextStartedService()) != null; busy = true) {
                startService(intent);
            }
            for (Intent intent; (intent = shadowApp.getNextStartedActivity()) != null; busy = true) {
                start(intent);
            }
            busy |= finishFinishing();
            if (busy) {
                quietSince = System.currentTimeMillis();
            } else {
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
                service = Robolectric.buildService(serviceClass.asSubclass(Service.class), intent).create().get();
                mServices.put(serviceClass, service);
            }
            service.onStartCommand(intent, 0, 1);
        } catch (ClassNotFoundException e) {
            throw new RuntimeException(e);
        }
    }

    private void start(Intent intent) {
        try {
            Class<? extends Activity> activityClass = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            ActivityController<? extends Activity> top = mStack.isEmpty() ? null : mStack.get(mStack.size() - 1);
            if (top != null && !top.get().isFinishing()) {
                top.pause();
            }
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(activityClass, intent).setup();
            if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0) {
                for (ActivityController<? extends Activity> old : new ArrayList<>(mStack)) {
                    old.get().finish();
                }
            } else if (top != null && !top.get().isFinishing()) {
                top.stop();
            }
            mStack.add(controller);
        } catch (ClassNotFoundException e) {
            throw new RuntimeException(e);
        }
    }

    private boolean finishFinishing() {
        boolean changed = false;
        for (ActivityController<? extends Activity> controller : new ArrayList<>(mStack)) {
            if (controller.get().isFinishing()) {
                boolean wasTop = controller == mStack.get(mStack.size() - 1);
                mStack.remove(controller);
                controller.pause().stop().destroy();
                if (wasTop && !mStack.isEmpty()) {
                    mStack.get(mStack.size() - 1).start().resume();
                }
                changed = true;
            }
        }
        return changed;
    }

    /** The activity on screen and its visible text, one line. */
    public String describe() {
        Activity activity = current();
        if (activity == null) {
            return "no activity on screen";
        }
        StringBuilder text = new StringBuilder(activity.getClass().getSimpleName()).append(":");
        collectText(activity.getWindow().getDecorView(), text);
        return text.toString();
    }

    private static void collectText(View view, StringBuilder text) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView) {
            TextView textView = (TextView) view;
            CharSequence shown = textView.getText().length() > 0 ? textView.getText() : textView.getHint();
            if (shown != null && shown.length() > 0) {
                text.append(" [").append(shown).append("]");
            }
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectText(((ViewGroup) view).getChildAt(i), text);
            }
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
