/*
 * Runs a three-step checkout (order summary, payment, review) in one fragment container, tracking
 * the step in mCurrentPage and mirroring it on a sliding indicator and three tab labels. The
 * summary fragment is added once. A card or PayPal payment fragment is added over it, and the
 * review fragment takes the place of whatever fragment is on top. Payment calls go to
 * PaymentInteractor or to a PayPalCheckingThread while a progress dialog or ProgressActivity is
 * shown, and results return as EventBus events, which reach the activity only between onStart and
 * onStop. The dialog fragments write a completed order id to a static field, and the PayPal
 * fragment reads it to catch up on a result it did not receive.
 */
package uk.co.garnolia.garnolia.ui.payments.checkout;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import de.greenrobot.event.EventBus;

import uk.co.garnolia.garnolia.R;
import uk.co.garnolia.garnolia.data.api.bodys.payments.PaymentConsentAndGiftAid;
import uk.co.garnolia.garnolia.data.api.bodys.payments.PaymentPayPalPayCashResponse;
import uk.co.garnolia.garnolia.data.api.bodys.payments.PaymentsSavedCardResponse;
import uk.co.garnolia.garnolia.interactors.common.SelfFinishingReceiver;
import uk.co.garnolia.garnolia.interactors.server.PaymentInteractor;
import uk.co.garnolia.garnolia.ui.common.LoggingFragment;
import uk.co.garnolia.garnolia.ui.common.activity.CommonActivityParent;
import uk.co.garnolia.garnolia.ui.common.activity.EventAwareProgressDialog;
import uk.co.garnolia.garnolia.ui.common.activity.ProgressActivity;
import uk.co.garnolia.garnolia.ui.payments.common.utils.PayPalCheckingThread;
import uk.co.garnolia.garnolia.utils.BundleUtils;
import uk.co.garnolia.garnolia.view.SlidingIndicator;

public class CheckoutActivity extends CommonActivityParent {

	/**
	 * Step indexes shared by the indicator, mCurrentPage and the saved state; the review step has
	 * no constant and is written as 2 throughout.
	 */
	public static final int TYPE_CHECKOUT_SUMMARY = 0;
	public static final int TYPE_CHECKOUT_PAYMENT = 1;

	public static final int PAYMENT_TYPE_VISA = 0;
	public static final int PAYMENT_TYPE_PAYPAL = 1;
	public static final int PAYMENT_TYPE_PAYCASH = 2;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_checkout);

		Toolbar mToolbar = (Toolbar) findViewById(R.id.toolbar);
		indicator = (SlidingIndicator) findViewById(R.id.slidingIndicator);
		mOrderSummary = (TextView) findViewById(R.id.orderSummary);
		mEnterPayment = (TextView) findViewById(R.id.enterPayment);
		mReview = (TextView) findViewById(R.id.review);

		// set Listeners
		mOrderSummary
		.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// This tab only acts from the payment step; on the summary or review step the tap
				// is ignored.
				if (mCurrentPage == TYPE_CHECKOUT_PAYMENT) {
					goBackToOrderSummary();
				}
			}
		});

		mEnterPayment.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Enter Payment only responds on the summary step. If goBackToOrderSummary kept
				// the payment fragment, that same instance is re-added; otherwise a new page is
				// built from the last card bundle, or from the last PayPal response when no card
				// bundle is stored.
				if (mCurrentPage != TYPE_CHECKOUT_SUMMARY) {
					return;
				}
				if (mRemovedFragment != null) {
					getSupportFragmentManager().beginTransaction()
					.add(R.id.fragmentContainer,
							mRemovedFragment).commit();
					animateToPosition(TYPE_CHECKOUT_PAYMENT);
				} else {
					if (mVisaBundle == null) {
						navigateToPayPal(mPayPalResp);
					} else {
						navigateToPayByCard(mVisaBundle);
					}
				}
			}
		});

		mReview.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Sets the review step directly, without swapping fragments or changing tab
				// states; the tab stays disabled, and so gets no clicks, until animateToPosition
				// reaches step 2.
				mCurrentPage = 2;
				indicator.animateToPosition(2);
			}
		});

		// initialise sliding indicator
		indicator.setColour(getResources().getColor(R.color.appPrimaryColour));
		// Only Order Summary starts enabled; later tabs unlock as the step advances.
		mEnterPayment.setEnabled(false);
		mReview.setEnabled(false);

		// set title
		mToolbar.setTitle(getResources().getString(R.string.checkout));

		// set toolbar to action bar
		setSupportActionBar(mToolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		// Set the fragment initially
		if (savedInstanceState == null) {
			// A fresh start clears any order id left by an earlier checkout, so the PayPal
			// fragment's onStart check cannot jump to an old order's review.
			mOrderId = null;
			mFragment = new CheckoutSummaryFragment();
			getSupportFragmentManager().beginTransaction()
			.add(R.id.fragmentContainer, mFragment).commit();
		} else {
			// On restore the step comes back from the int saved in onSaveInstanceState, and each
			// tab up to that step is enabled; for example, a saved 1 enables Order Summary and
			// Enter Payment but not Review.
			int position = BundleUtils.getIntFromBundle(savedInstanceState);
			indicator.setPosition(position);
			mCurrentPage = position;

			if (position == TYPE_CHECKOUT_SUMMARY) {
				mOrderSummary.setEnabled(true);
				mEnterPayment.setEnabled(false);
				mReview.setEnabled(false);
			} else if (position == TYPE_CHECKOUT_PAYMENT) {
				mOrderSummary.setEnabled(true);
				mEnterPayment.setEnabled(true);
				mReview.setEnabled(false);
			} else {
				mOrderSummary.setEnabled(true);
				mEnterPayment.setEnabled(true);
				mReview.setEnabled(true);
			}

			// The fragment manager restores the fragments itself, so the current one is only
			// looked up again.
			mFragment = (LoggingFragment) getSupportFragmentManager()
					.findFragmentById(R.id.fragmentContainer);
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// Saves only the indicator position; onCreate rebuilds the tab states from it.
		BundleUtils.addIntToBundle(outState, indicator.getPosition());
	}

	@Override
	protected void onStart() {
		super.onStart();

		// Events are delivered to this activity's onEvent methods only while it is registered,
		// from here to onStop.
		EventBus.getDefault().register(this);
	}

	@Override
	protected void onStop() {
		EventBus.getDefault().unregister(this);

		super.onStop();
	}

	/**
	 * Progress dialog for a new-card payment; on success it stores the order id in the static
	 * mOrderId that getOrderId returns, then dismisses, and on error it only dismisses.
	 */
	public static class ProcessNewCardDialogFragment extends EventAwareProgressDialog {
		@Override
		public String getText() {
			return getResources().getString(R.string.processingPayment);
		}

		public void onEvent(PaymentInteractor.PayWithNewCardErrorEvent event) {
			unregisterAndDismiss(event);
		}

		public void onEvent(PaymentInteractor.PayWithNewCardSuccessEvent event) {
			mOrderId = event.getOrder().getId();
			unregisterAndDismiss(event);
		}
	}


	/**
	 * Same as the new-card dialog, for saved-card payment events.
	 */
	public static class ProcessSavedCardDialogFragment extends EventAwareProgressDialog {
		@Override
		public String getText() {
			return getResources().getString(R.string.processingPayment);
		}

		public void onEvent(PaymentInteractor.PayWithSavedCardErrorEvent event) {
			unregisterAndDismiss(event);
		}

		public void onEvent(PaymentInteractor.PayWithSavedCardSuccessEvent event) {
			mOrderId = event.getOrder().getId();
			unregisterAndDismiss(event);
		}
	}

	/**
	 * Shown by processPayPal while PayPalCheckingThread runs; its success event supplies the order
	 * id that CheckoutPayPalFragment reads in onStart.
	 */
	public static class PayPalCheckingDialogFragment extends EventAwareProgressDialog {
		@Override
		public String getText() {
			return getResources().getString(R.string.checkingPayPalStatus);
		}

		public void onEvent(PayPalCheckingThread.PayPalCheckingThreadErrorEvent event) {
			unregisterAndDismiss(event);
		}

		public void onEvent(PayPalCheckingThread.PayPalCheckingThreadSuccessEvent event) {
			mOrderId = event.getOrder().getId();
			unregisterAndDismiss(event);
		}
	}

	/**
	 * Shown by payByPayPal; it only dismisses, while the activity's own PayWithPayPalSuccessEvent
	 * handler opens the PayPal page.
	 */
	public static class PayPalStatusCheckingDialog extends EventAwareProgressDialog {
		public void onEvent(PaymentInteractor.PayWithPayPalErrorEvent event) {
			unregisterAndDismiss(event);
		}

		public void onEvent(PaymentInteractor.PayWithPayPalSuccessEvent event) {
			unregisterAndDismiss(event);
		}

		@Override
		public String getText() {
			return getActivity().getResources()
					.getString(R.string.checkingPayPalStatus);
		}
	}

	/**
	 * Navigates only for results requested under this activity's logging name, but removes the
	 * sticky event either way, so a later sticky lookup does not see it again.
	 */
	public void onEvent(PaymentInteractor.PayWithCashSuccessEvent event) {
		if (event.getTrackableId().equals(getLoggingName())) {
			navigateToReview(event.getOrder().getId());
		}

		EventBus.getDefault().removeStickyEvent(event);
	}

	/**
	 * Opens the PayPal page from the response only when the request was made under this activity's
	 * logging name.
	 */
	public void onEvent(PaymentInteractor.PayWithPayPalSuccessEvent event) {
		if (event.getTrackableId().equals(getLoggingName())) {
			navigateToPayPal(event.getPaymentPayPalResponse());
		}
	}

	/**
	 * The status dialog is shown before the request; the matching success event later both
	 * dismisses it and triggers navigateToPayPal.
	 */
	public void payByPayPal(PaymentConsentAndGiftAid consentAndGiftAid) {
		new PayPalStatusCheckingDialog().show(getSupportFragmentManager(),
				PayPalStatusCheckingDialog.class.getSimpleName());

		PaymentInteractor.payByPayPal(consentAndGiftAid.isParentalConsent(),
				consentAndGiftAid.getGiftAid(), getLoggingName());
	}

	private void navigateToPayPal(PaymentPayPalPayCashResponse response) {
		// Drops any kept payment fragment so that Enter Payment rebuilds from mPayPalResp instead
		// of re-adding an older page.
		if (mRemovedFragment != null) {
			mRemovedFragment = null;
		}

		mCurrentPage = TYPE_CHECKOUT_PAYMENT;
		// Clearing the card bundle makes Enter Payment choose PayPal when it has to rebuild the
		// page.
		mVisaBundle = null;
		mPayPalResp = response;

		mFragment = new CheckoutPayPalFragment();

		Bundle bundle = new Bundle();

		BundleUtils.addPaymentPayPalPayCashResponseToBundle(bundle, response);
		mFragment.setArguments(bundle);

		// Added over the summary rather than replacing it, so removing it later shows the summary
		// again. commitAllowingStateLoss lets this run from an event callback after state has been
		// saved without an IllegalStateException, but the change may then be lost on restore.
		getSupportFragmentManager().beginTransaction()
		.add(R.id.fragmentContainer, mFragment).commitAllowingStateLoss();

		animateToPosition(TYPE_CHECKOUT_PAYMENT);

	}

	/**
	 * Same handling as the cash result: navigate only for this activity's logging name, and always
	 * clear the sticky event.
	 */
	public void onEvent(PaymentInteractor.PayForZeroValueSuccessEvent event) {
		if (event.getTrackableId().equals(getLoggingName())) {
			navigateToReview(event.getOrder().getId());
		}

		EventBus.getDefault().removeStickyEvent(event);
	}


	@Override
	protected void onResume() {
		super.onResume();

		// Read once and then cleared, so the review opens only a single time.
		if (onResumeNavigateToOrderId != null) {
			navigateToReview(onResumeNavigateToOrderId);
			onResumeNavigateToOrderId = null;
		}
	}

	public void goBackToOrderSummary() {
		// Posted to mHandler, so the indicator moves and the top fragment is removed after the
		// current call returns. The removed payment fragment is kept so that Enter Payment can
		// re-add the same instance, and the summary it was added over shows again.
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				animateToPosition(TYPE_CHECKOUT_SUMMARY);

				mRemovedFragment = getSupportFragmentManager()
						.findFragmentById(R.id.fragmentContainer);

				getSupportFragmentManager()
				.beginTransaction()
				.remove(mRemovedFragment)
				.commit();
			}
		});
	}

	public void payForZeroValue(
			final PaymentConsentAndGiftAid consentAndGiftAid) {
		// The ProgressActivity starts first; only once it reports itself visible is a
		// SelfFinishingReceiver registered and then the zero-value payment sent, so the receiver
		// exists before the request begins.
		ProgressActivity.ProgressActivityListener listener = new ProgressActivity.ProgressActivityListener() {
			@Override
			public void onProgressVisible(ProgressActivity progressActivity) {
				EventBus.getDefault().register(
						new SelfFinishingReceiver(progressActivity,
								getLoggingName()));

				PaymentInteractor.payZeroValueItem(
						consentAndGiftAid.isParentalConsent(),
						consentAndGiftAid.getGiftAid(), getLoggingName());
			}
		};

		ProgressActivity.startProgressActivity(CheckoutActivity.this,
				getResources().getString(R.string.checkingOut), listener);
	}

	public void payByPayCash(
			final PaymentConsentAndGiftAid consentAndGiftAid) {
		// Same flow as payForZeroValue for a cash payment, shown with the processing-payment
		// message.
		ProgressActivity.ProgressActivityListener listener = new ProgressActivity.ProgressActivityListener() {
			@Override
			public void onProgressVisible(ProgressActivity progressActivity) {
				EventBus.getDefault().register(
						new SelfFinishingReceiver(progressActivity,
								getLoggingName()));

				PaymentInteractor.payWithCash(
						consentAndGiftAid.isParentalConsent(),
						consentAndGiftAid.getGiftAid(), getLoggingName());
			}
		};

		ProgressActivity.startProgressActivity(CheckoutActivity.this,
				getResources().getString(R.string.processingPayment), listener);
	}

	/**
	 * Card counterpart of navigateToPayPal. The bundle is kept so that Enter Payment can rebuild
	 * this page; mPayPalResp is left as it is, but a non-null card bundle takes precedence there.
	 */
	public void navigateToPayByCard(Bundle bundle) {
		if (mRemovedFragment != null) {
			mRemovedFragment = null;
		}

		mCurrentPage = TYPE_CHECKOUT_PAYMENT;
		mVisaBundle = bundle;

		mFragment = new CheckoutPaymentVisaFragment();
		mFragment.setArguments(bundle);

		getSupportFragmentManager().beginTransaction()
		.add(R.id.fragmentContainer, mFragment).commitAllowingStateLoss();

		animateToPosition(TYPE_CHECKOUT_PAYMENT);
	}

	private void animateToPosition(final int position) {
		// Moving to the summary (0) leaves every tab's enabled state as it was. Payment (1)
		// enables the first two tabs, and review (2) enables only Review, which also stops the
		// tabs from leading back.
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				mCurrentPage = position;
				indicator.animateToPosition(position);

				if (position == TYPE_CHECKOUT_SUMMARY) {
				} else if (position == TYPE_CHECKOUT_PAYMENT) {
					mOrderSummary.setEnabled(true);
					mEnterPayment.setEnabled(true);
					mReview.setEnabled(false);
				} else if (position == 2) {
					mOrderSummary.setEnabled(false);
					mEnterPayment.setEnabled(false);
					mReview.setEnabled(true);
				}
			}
		});
	}

	/**
	 * The order id goes into the review fragment's arguments. Then one transaction removes the
	 * fragment that findFragmentById returns for the container and adds the review;
	 * TYPE_CHECKOUT_SUMMARY + 2 is the review step, 2.
	 */
	public void navigateToReview(String orderId) {
		mCurrentPage = 2;

		mFragment = new CheckoutReviewFragment();
		mFragment.setArguments(BundleUtils.addStringToBundle(new Bundle(), orderId));

		FragmentTransaction fragmentTransaction =  getSupportFragmentManager()
				.beginTransaction();

		Fragment toRemove = getSupportFragmentManager().findFragmentById(R.id.fragmentContainer);


		// replace whatever fragment is currently shown with the review
		if (toRemove != null) {
			fragmentTransaction.remove(toRemove);
		}
		fragmentTransaction.add(R.id.fragmentContainer, mFragment).commitAllowingStateLoss();

		animateToPosition(TYPE_CHECKOUT_SUMMARY + 2);
	}

	@Override
	public void finish() {
		super.finish();

		// After finishing, gift-aid details stored in shared preferences are deleted unless their
		// save flag is set.
		GiftAidDetailsDialogFragment.SaveableGiftAid giftAid = GiftAidDetailsDialogFragment.SaveableGiftAid.loadFromSharedPreferences(this);

		if (giftAid.save == false) {
			GiftAidDetailsDialogFragment.SaveableGiftAid.remove(this);
		}
	}

	SlidingIndicator indicator;
	TextView mOrderSummary;
	TextView mEnterPayment;
	TextView mReview;
	/**
	 * 0 is the summary, 1 the payment step and 2 the review; animateToPosition keeps it in step
	 * with the indicator.
	 */
	int mCurrentPage = TYPE_CHECKOUT_SUMMARY;
	/**
	 * Payment fragment taken off by goBackToOrderSummary and held for re-adding; cleared whenever
	 * a new payment fragment is built.
	 */
	private Fragment mRemovedFragment;
	String onResumeNavigateToOrderId = null;
	LoggingFragment mFragment;

	/**
	 * Arguments of the last card page and response of the last PayPal page, used to rebuild the
	 * payment step.
	 */
	Bundle mVisaBundle;
	PaymentPayPalPayCashResponse mPayPalResp;

	@Override
	public void onBackPressed() {
		// Back from the payment step returns to the summary; from the summary or the review it
		// leaves checkout.
		if (mCurrentPage == TYPE_CHECKOUT_PAYMENT) {
			goBackToOrderSummary();
		} else {
			finish();
		}
	}

	/**
	 * Static so that the static dialog fragments can write it; it outlives this activity instance
	 * and is reset only when onCreate runs without saved state.
	 */
	private static String mOrderId;

	public String getOrderId() {
		return mOrderId;
	}

	/**
	 * Shows the checking dialog, then checks the payment in a PayPalCheckingThread; its success
	 * event stores the order id, dismisses the dialog and lets CheckoutPayPalFragment open the
	 * review.
	 */
	public void processPayPal(PaymentPayPalPayCashResponse response) {
		new PayPalCheckingDialogFragment().show(getSupportFragmentManager(),
				PayPalCheckingDialogFragment.class.getSimpleName());
		new PayPalCheckingThread(response).start();
	}

	public void processSavedCard(PaymentsSavedCardResponse savedCard,
			String cv2Content, PaymentConsentAndGiftAid consentAndGiftAid) {
		new ProcessSavedCardDialogFragment().show(getSupportFragmentManager(),
				ProcessSavedCardDialogFragment.class.getSimpleName());

		// ProcessSavedCardDialogFragment dismisses on either result for this request.
		PaymentInteractor.payWithSavedCard(savedCard, cv2Content, consentAndGiftAid, getLoggingName());
	}

	public void processNewCard(String pan, String cv2, boolean saveCard,
			String cardName, String expireM, String expireY, PaymentConsentAndGiftAid consentAndGiftAid) {
		new ProcessNewCardDialogFragment().show(getSupportFragmentManager(),
				ProcessNewCardDialogFragment.class.getSimpleName());

		// An unsaved card with an empty name is sent as NONAME. The expiry is the month followed
		// by the year minus 2000, so 07 and 2025 become 0725; a non-numeric year makes
		// Integer.parseInt throw NumberFormatException before any request is made.
		PaymentInteractor.payWithNewCard(pan, cv2, (saveCard == false && cardName.equals("")) ?
				"NONAME" : cardName, expireM +
				String.valueOf(Integer.parseInt(expireY) - 2000), saveCard, getLoggingName(), consentAndGiftAid);
	}
}
