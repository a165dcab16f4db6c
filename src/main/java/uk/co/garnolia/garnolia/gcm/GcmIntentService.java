/*
 * Turns incoming GCM push messages into system notifications. onHandleIntent reads the title, the
 * message and a JSON array of feed IDs from the extras, and derives a category from the first feed
 * ID. It posts a notification only for ordinary data messages, then releases the wake lock held by
 * GcmBroadcastReceiver. Tapping the notification sends a broadcast to ForwardingReceiver carrying
 * the category and the feed IDs, and that receiver relays them toward the app.
 */
package uk.co.garnolia.garnolia.gcm;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import org.json.JSONArray;

import uk.co.garnolia.garnolia.R;
import uk.co.garnolia.garnolia.utils.BundleUtils;
import uk.co.garnolia.garnolia.utils.CategoryUtils;
import uk.co.garnolia.garnolia.utils.Log;

/**
 * IntentService responsible for handling GCM messages.
 */
public class GcmIntentService extends IntentService {
    /**
     * IntentService needs a worker thread name; onHandleIntent runs on that thread, one intent at
     * a time.
     */
    public GcmIntentService() {
        super("GcmIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Bundle extras = intent.getExtras();
        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
        // The getMessageType() intent parameter must be the intent you received
        // in your BroadcastReceiver.
        String messageType = gcm.getMessageType(intent);

        String message = extras.getString("message");
        String title = extras.getString("title");
        // The feed IDs arrive as one string holding a JSON array, such as ["a","b"], and are
        // parsed below.
        String feeds = extras.getString("feedids");

        Log.e("GcmIntentService", "Received: " + title + ", Message: " + message + ", Feedids:" + feeds);
        String[] feedids = null;
        // A parse failure is logged and leaves feedids null, which the next block turns into an
        // empty array.
        try {
            JSONArray array = new JSONArray(feeds);
            feedids = new String[array.length()];
            for (int i = 0; i < feedids.length; i++) {
                feedids[i] = array.getString(i);
            }
        } catch (Exception e) {
            Log.e(e);
        }

        // Category 0 is used when there are no feed IDs. It also serves as the notification ID and
        // the request code below, so all such messages share one slot.
        int category = 0;
        if (feedids == null) {
            feedids = new String[0];
        } else if (feedids.length > 0) {
            category = CategoryUtils.getCategoryFromContentId(feedids[0]);
        }

        // isEmpty() has the effect of unparcelling the Bundle; only regular GCM messages are shown.
        if (!extras.isEmpty() && GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {
            // Post notification of received message.
            sendNotification(this, title, message, category, feedids);
        }
        // Release the wake lock provided by the WakefulBroadcastReceiver.
        GcmBroadcastReceiver.completeWakefulIntent(intent);
    }

    // Put the message into a notification and post it.
    public static void sendNotification(Context context, String title, String msg, int category, String[] item) {
        NotificationManager notificationManager = (NotificationManager)
                context.getSystemService(Context.NOTIFICATION_SERVICE);

        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(context)
                        .setSmallIcon(R.drawable.ic_notification)
                        .setLargeIcon(
                                BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_launcher))
                        .setContentTitle(title).setStyle(new NotificationCompat.BigTextStyle().bigText(msg))
                        .setContentText(msg);

        // Targets ForwardingReceiver explicitly, so a tap does not open an activity directly but
        // goes through that receiver's service and user checks first.
        Intent newIntent = new Intent(context, ForwardingReceiver.class);

        Bundle bundle = new Bundle();
        BundleUtils.addJumpCategoryToBundle(bundle, category);

        BundleUtils.addJumpItemsToBundle(bundle, item);

        newIntent.putExtras(bundle);

        // Using the category as the request code with FLAG_UPDATE_CURRENT keeps one PendingIntent
        // per category, and the newest message replaces its extras. Example: two messages of
        // category 3 leave one PendingIntent carrying the second message's feed IDs.
        PendingIntent contentIntent = PendingIntent.getBroadcast(context, category, newIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        mBuilder.setContentIntent(contentIntent);

        Notification notification = mBuilder.build();
        // Sound and lights are added on top of the builder's defaults; auto-cancel removes the
        // notification once it is tapped.
        notification.defaults |= Notification.DEFAULT_SOUND;
        notification.defaults |= Notification.DEFAULT_LIGHTS;
        notification.flags |= Notification.FLAG_AUTO_CANCEL;
        // Posting with the category as ID replaces any shown notification of the same category
        // instead of adding a new one.
        notificationManager.notify(category, notification);
    }
}
