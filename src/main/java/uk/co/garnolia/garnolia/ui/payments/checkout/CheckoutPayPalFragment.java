package uk.co.garnolia.garnolia.ui.payments.checkout;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import de.greenrobot.event.EventBus;

import uk.co.garnolia.garnolia.R;
import uk.co.garnolia.garnolia.data.api.bodys.payments.PaymentPayPalPayCashResponse;
import uk.co.garnolia.garnolia.ui.common.LoggingFragment;
import uk.co.garnolia.garnolia.ui.payments.common.utils.PayPalCheckingThread;
import uk.co.garnolia.garnolia.utils.BundleUtils;
import uk.co.garnolia.garnolia.utils.Log;
import uk.co.garnolia.garnolia.utils.ToastUtils;

public class CheckoutPayPalFragment extends LoggingFragment {

	View progressBar;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		View toReturn = inflater.inflate(
				R.layout.activity_webview, container, false);
				
		// Set by CheckoutActivity.navigateToPayPal; final so that the WebView callbacks can use
		// it.
		final PaymentPayPalPayCashResponse response = BundleUtils.getPaymentPayPalPayCashResponseFromBundle(getArguments());
		
		progressBar = toReturn.findViewById(R.id.progressBar);
		
		WebView webView = (WebView) toReturn.findViewById(R.id.webview);
		
		webView.setWebViewClient(new WebViewClient() {
			
		    @Override
		    public void onPageFinished(WebView view, String url) {
		        super.onPageFinished(view, url);
		        hideProgressBar();
		    }
		    
		    @Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
		    	// The progress bar is shown for every intercepted navigation and hidden when a
		    	// page finishes; both changes are posted to mHandler.
		    	showProgressBar();
		    	
		    	boolean toReturn;
		    	
		    	// The close link is consumed by returning true, so the WebView does not try to
		    	// load the custom scheme; other URLs get the default result and load in this
		    	// WebView.
		    	if (url.startsWith("pmx://close?")) {
		    		((CheckoutActivity) getActivity()).processPayPal(response);
		    		toReturn = true;
		    	} else {
		    		toReturn = super.shouldOverrideUrlLoading(view, url);
		    	}
		    	
				return toReturn;
			}
		    
		    @Override
		    public void onReceivedError(WebView view, WebResourceRequest request,
		    		WebResourceError error) {
		    	super.onReceivedError(view, request, error);
		    	// Failed images or scripts are ignored; only a failed main page sends the user
		    	// back to the summary.
		    	if (!request.isForMainFrame()) {
		    		return;
		    	}
		    	
		    	ToastUtils.makeText(R.string.yourDeviceDoesNotSupportPayPalPayments);
		    	
		    	((CheckoutActivity) getActivity()).goBackToOrderSummary();
		    }
		});
		
		// Enabled before loadUrl so that scripts run on the first page.
		webView.getSettings().setJavaScriptEnabled(true);
		webView.loadUrl(response.getUrl());
		
		return toReturn;
	}

	@Override
	public void onStart() {
		super.onStart();

		EventBus.getDefault().register(this);

		// Registration comes first. A stored order id, written when the checking dialog saw
		// success, then covers a success event that came while this fragment was unregistered.
		String orderId = ((CheckoutActivity) getActivity()).getOrderId();

		if (orderId != null) {
			((CheckoutActivity) getActivity()).navigateToReview(orderId);
		}
	}

	@Override
	public void onStop() {
		EventBus.getDefault().unregister(this);
		
		super.onStop();
	}
	
	public void onEvent(PayPalCheckingThread.PayPalCheckingThreadSuccessEvent event) {
		Log.e(getLoggingName(), "onEvent(PayPalCheckingThreadSuccessEvent)");
		
		((CheckoutActivity) getActivity()).navigateToReview(
				event.getOrder().getId());
	}
	
	private void showProgressBar() {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				progressBar.setVisibility(View.VISIBLE);
			}
		});
	}

	private void hideProgressBar() {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				progressBar.setVisibility(View.GONE);
			}
		});
	}
}
