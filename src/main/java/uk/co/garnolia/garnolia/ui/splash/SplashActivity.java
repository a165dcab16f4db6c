/*
 * Shows a splash screen, then opens the home or login screen once the context service has started
 * and the rate-me step has finished. onStart registers for sticky events and starts InitAppThread,
 * which waits a second, checks Play Services, counts an open on a fresh launch, offers the rate-me
 * dialog and starts the service. Each of the two events sets its flag and calls
 * checkPrerequisitesAndGo, which navigates only when both flags are set.
 */
package uk.co.garnolia.garnolia.ui.splash;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.widget.ImageView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import de.greenrobot.event.EventBus;

import uk.co.garnolia.garnolia.R;
import uk.co.garnolia.garnolia.service.ContextService;
import uk.co.garnolia.garnolia.ui.common.activity.BaseLoggingActivity;
import uk.co.garnolia.garnolia.ui.common.activity.CommonActivityParent;
import uk.co.garnolia.garnolia.ui.home.HomeActivity;
import uk.co.garnolia.garnolia.ui.login.LoginActivity;
import uk.co.garnolia.garnolia.utils.BundleUtils;
import uk.co.garnolia.garnolia.utils.Log;
import uk.co.garnolia.garnolia.utils.RateMeUtils;

public class SplashActivity extends BaseLoggingActivity
{
	private final static int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
	/**
	 * Set once the recoverable-error dialog is posted, so a later check (for example after a
	 * restart) finishes the activity instead of posting another dialog.
	 */
	private boolean googlePlayServiceNotAvailable = false;
	private Handler mHandler;
	/**
	 * Lets the init thread count an app open only on a fresh launch, not when the activity is
	 * recreated.
	 */
	private boolean mSavedInstanceStateIsNull = false;
	private boolean mRateMeFinished = false;
	private boolean mServiceStarted = false;
	
	@Override protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_splash);
		
		mHandler = new Handler();
		
		int jumpCategory = BundleUtils.getJumpCategoryFromBundle(getIntent().getExtras());
		String[] jumpItems = BundleUtils.getJumpItemsFromBundle(getIntent().getExtras());
		// A value of -1 means no jump was requested, so the static jump target is left unchanged.
		if(jumpCategory != -1)
		{
			CommonActivityParent.sCategory = jumpCategory;
			CommonActivityParent.sItem = jumpItems;
		}
		
		// A launcher MAIN intent reaching a non-root instance means the task already exists;
		// finishing here returns to its top, and onStart then skips initialisation because
		// isFinishing() is true.
		if(!isTaskRoot() &&  getIntent().hasCategory("android.intent.category.LAUNCHER") && getIntent().getAction() != null && getIntent().getAction().equals("android.intent.action.MAIN"))
		{
			Log.i(getLoggingName(), "None-root Splash opened, collapsing to top of task");
			finish();
		}

		if(getResources().getBoolean(R.bool.oemApp))
			((ImageView)findViewById(R.id.splashImageView)).setImageResource(R.drawable.ic_app_icon_large);
		
		if(savedInstanceState == null)
		{
			mSavedInstanceStateIsNull=true;
			mRateMeFinished = false;
			mServiceStarted = false;
		}
		else
		{
			mSavedInstanceStateIsNull=false;
		}
	}

	@Override protected void onStart()
	{
		super.onStart();

		if(!isFinishing())
		{
			// Sticky registration delivers events posted before this point, such as a service that
			// has already started.
			EventBus.getDefault().registerSticky(this);
			new InitAppThread().start();
		}
	}

	@Override protected void onStop()
	{
		EventBus.getDefault().unregister(this);

		super.onStop();
	}

	public void onEvent(ContextService.ServerStartedEvent event)
	{
		mServiceStarted = true;
		checkPrerequisitesAndGo();
	}

	public void onEvent(RateMeUtils.RateMeFinishedEvent event)
	{
		mRateMeFinished = true;
		checkPrerequisitesAndGo();
	}

	private void checkPrerequisitesAndGo()
	{
		// Runs on both the init thread and event delivery; the lock, together with finish() making
		// isFinishing() true, stops a second caller from navigating again.
		synchronized(this)
		{
			try
			{
				// Throws ServiceMissingException when there is no instance, which skips the flag
				// check entirely.
				ContextService.getInstance();// We just want to check it exists
				
				Log.e(getLoggingName(), "Service: "+mServiceStarted+", Rate Me: "+mRateMeFinished+" Instance: true, isFinishing()"+isFinishing());
				if(mServiceStarted && mRateMeFinished && !isFinishing())
				{
					if(CommonActivityParent.isAuthenticated())
						startActivity(new Intent(this, HomeActivity.class));
					else
						startActivity(new Intent(this, LoginActivity.class));
					finish();
				}
			}
			catch(ContextService.ServiceMissingException e)
			{
				// If the started flag is set but no instance exists, the service is started again.
				if(mServiceStarted)
				{
					Log.e(getLoggingName(), "Service marked started but instance is null?");
					ContextService.startServiceIfNotStarted(this);
				}
			}
		}
	}
	
	private boolean checkPlayServices()
	{
		final int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
		if(resultCode != ConnectionResult.SUCCESS)
		{
			if(GooglePlayServicesUtil.isUserRecoverableError(resultCode) && !googlePlayServiceNotAvailable)
			{
				// checkPlayServices runs on InitAppThread, so the dialog is built through the
				// handler created in onCreate.
				mHandler.post(new Runnable(){
					@Override public void run()
					{
						Dialog errorDialog = GooglePlayServicesUtil.getErrorDialog(resultCode, SplashActivity.this, PLAY_SERVICES_RESOLUTION_REQUEST);
						errorDialog.setOnCancelListener(new DialogInterface.OnCancelListener(){
							@Override public void onCancel(DialogInterface dialog)
							{
								// Cancelling the resolution dialog closes the splash screen.
								finish();
							}
						});
						errorDialog.show();
					}
			    });
				googlePlayServiceNotAvailable = true;
			}
			else
			{
			    Log.e(getClass().getSimpleName(), "This device is not supported.");
			    finish();
			}
			// Returning false stops InitAppThread before the rate-me and service steps.
			return false;
		}
		return true;
	}

	private class InitAppThread extends Thread
	{
		@Override public void run()
		{
			//Guarantee splash screen will show for a second
			try{sleep(1000);
			}catch(InterruptedException e){}
			
			//Check if google play services is available
			if(checkPlayServices())
			{
				if(mSavedInstanceStateIsNull)
					RateMeUtils.incrementOpenCount(SplashActivity.this);
				RateMeUtils.openRateMeDialogIfEligible(SplashActivity.this);

				ContextService.startServiceIfNotStarted(SplashActivity.this);
			
				// Also checked here so that flags set before this point still lead to navigation.
				checkPrerequisitesAndGo();
			}
		}
	}
}
