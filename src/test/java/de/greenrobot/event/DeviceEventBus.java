package de.greenrobot.event;

/**
 * Stands in for the device's reflection rule: Android's runtime lets EventBus call the public onEvent methods of a
 * subscriber whose class is not public (the anonymous subscribers of PemInteractor, CategoryInteractor, RealtimeUtils),
 * the JVM that Robolectric runs on refuses unless the method is made accessible. {@link #install()} makes a new one
 * the default EventBus, as a new process of the app has.
 */
public class DeviceEventBus extends EventBus {

    public static void install() {
        // Replacing the default means subscribers registered on an earlier bus are no longer
        // reached.
        defaultInstance = new DeviceEventBus();
    }

    @Override
    void invokeSubscriber(Subscription subscription, Object event) {
        // Set before each call. Without it, reflection on a non-public subscriber class fails on
        // the JVM.
        subscription.subscriberMethod.method.setAccessible(true);
        super.invokeSubscriber(subscription, event);
    }
}
