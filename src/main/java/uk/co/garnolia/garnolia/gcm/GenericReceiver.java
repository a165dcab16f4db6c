/*
 * Final step of a notification tap: receives the ordered broadcast sent by ForwardingReceiver and,
 * unless an earlier receiver cancelled it, starts the app's launcher activity with the original
 * extras.
 */
package uk.co.garnolia.garnolia.gcm;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import uk.co.garnolia.garnolia.utils.BundleUtils;
import uk.co.garnolia.garnolia.utils.Log;

public class GenericReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        int category = BundleUtils.getJumpCategoryFromBundle(intent.getExtras());
        Log.i(this.getClass().getSimpleName(), "onReceive(" + category + ")");
        // Checking the result code lets a receiver earlier in the ordered broadcast claim the tap
        // by setting RESULT_CANCELED.
        if (getResultCode() != Activity.RESULT_CANCELED) {
            Log.i(this.getClass().getSimpleName(), "-not cancelled-");
            PackageManager pm = context.getPackageManager();
            Intent newIntent = pm.getLaunchIntentForPackage(
                    context.getPackageName());
            newIntent.putExtras(intent.getExtras());
            context.startActivity(newIntent);
        }
    }
}
