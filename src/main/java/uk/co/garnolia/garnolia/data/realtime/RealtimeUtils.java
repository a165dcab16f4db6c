/*
 * Starts, stops and retries the real-time service, tracking its state in two static flags.
 * startRealTimeService runs through DatabaseQueryRunnable and does nothing while a connection is
 * pending or live. Otherwise it loads the user and session, starts RealTimeSubjectsSlotsService,
 * and registers a one-off EventBus listener that updates the flags and restarts the service after
 * an established connection drops. stopRealTimeService clears the flags and stops the service, and
 * reconnectRealTimeService stops it and then retries after ten seconds.
 */
package uk.co.garnolia.garnolia.data.realtime;

import android.content.Intent;
import android.os.Handler;

import de.greenrobot.event.EventBus;

import java.sql.SQLException;

import uk.co.garnolia.garnolia.data.orm.models.PemSession;
import uk.co.garnolia.garnolia.data.orm.models.UserAccount;
import uk.co.garnolia.garnolia.data.realtime.events.PemRealTimeConnectedEvent;
import uk.co.garnolia.garnolia.data.realtime.events.PemRealTimeDisconnectedEvent;
import uk.co.garnolia.garnolia.interactors.common.DatabaseQueryRunnable;
import uk.co.garnolia.garnolia.service.ContextService;
import uk.co.garnolia.garnolia.utils.Log;
import uk.co.garnolia.garnolia.utils.network.NetworkUtils;

public class RealtimeUtils {
	/**
	 * Only the delayed retry in reconnectRealTimeService holds this lock.
	 */
	private static final Object mSendLock = new Object();

	/**
	 * True from the start request until the first connect or disconnect event.
	 */
	private static boolean mRealTimeConnecting = false;
	private static boolean mRealTimeConnected = false;

	public static void startRealTimeService(final String contentId, final String sessionId) {
		new DatabaseQueryRunnable(null){

			@Override
			public void safeRun() throws SQLException, ContextService.ServiceMissingException {
				try {
					// Repeated calls while connecting or connected do nothing.
					if(!mRealTimeConnecting && !mRealTimeConnected) {
						mRealTimeConnecting = true;

						UserAccount userAccount = ContextService.getLoggedInUser();
						String uuid = userAccount.getUuid();
						String appSessionKey = userAccount.getAppSessionKey();

						// A missing session row leaves the pem id empty instead of failing.
						PemSession pemSession = ContextService.getPemSessionsDao().queryForId(sessionId);
						String pemId = pemSession != null ? pemSession.getPemIdPlain() : "";

						Intent i = new Intent(ContextService.getInstance(), RealTimeSubjectsSlotsService.class);
						i.putExtra("uuid", uuid);
						i.putExtra("appSessionKey", appSessionKey);
						i.putExtra("appType", "feed");
						i.putExtra("pemId", pemId);
						i.putExtra("contentId", contentId);
						i.putExtra("sessionId", sessionId);

						ContextService.getInstance().startService(i);

						// A new listener is registered for each started service, and it
						// unregisters itself on the first disconnect event.
						EventBus.getDefault().register(new Object() {
							@SuppressWarnings("unused")
							public void onEvent(PemRealTimeConnectedEvent event) {
								mRealTimeConnecting = false;
								mRealTimeConnected = true;
							}

							@SuppressWarnings("unused")
							public void onEvent(PemRealTimeDisconnectedEvent event) {
								EventBus.getDefault().unregister(this);
								// Restarts only if a connection had been made, so an attempt that
								// fails before connecting, for example while offline, does not
								// loop.
								boolean restart = mRealTimeConnected;
								mRealTimeConnecting = false;
								mRealTimeConnected = false;

								if(restart) {
									startRealTimeService(contentId, sessionId);
								}
							}
						});
					}
				} catch (NetworkUtils.NotLoggedInException e) {
					Log.e(e);
				}
			}
		};
	}

	public static void stopRealTimeService() throws ContextService.ServiceMissingException {
		// The flags are cleared before stopping so that a later start is not blocked.
		mRealTimeConnecting = false;
		mRealTimeConnected = false;

		Intent i = new Intent(ContextService.getInstance(), RealTimeSubjectsSlotsService.class);
		ContextService.getInstance().stopService(i);
	}

	public static void reconnectRealTimeService(final String contentId, final String sessionId) {
		try {
			stopRealTimeService();
		} catch (ContextService.ServiceMissingException e) {
			Log.e(e);
		}

		// Start a delay timer.
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			public void run() {
				synchronized (mSendLock) {
					// Start the service unless a connection is already in progress, otherwise try again later.
					if (!mRealTimeConnecting) {
						startRealTimeService(contentId, sessionId);
					} else {
						// While an attempt is pending, this waits another 10 seconds instead of
						// starting, and the recursive call stops the service again first.
						reconnectRealTimeService(contentId, sessionId);
					}
				}
			}
		}, 10000);  // wait 10s
	}
}
