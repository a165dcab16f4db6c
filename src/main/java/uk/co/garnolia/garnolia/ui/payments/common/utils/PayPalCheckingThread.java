package uk.co.garnolia.garnolia.ui.payments.common.utils;

import de.greenrobot.event.EventBus;

import java.util.Date;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import uk.co.garnolia.garnolia.R;
import uk.co.garnolia.garnolia.data.api.bodys.payments.PaymentPayPalPayCashResponse;
import uk.co.garnolia.garnolia.data.orm.models.payments.Order;
import uk.co.garnolia.garnolia.interactors.common.ErrorEvent;
import uk.co.garnolia.garnolia.interactors.common.TrackableEvent;
import uk.co.garnolia.garnolia.interactors.server.OrderInteractor;
import uk.co.garnolia.garnolia.interactors.server.PaymentInteractor;
import uk.co.garnolia.garnolia.service.ContextService;
import uk.co.garnolia.garnolia.utils.StringUtils;

/*
    Continually checks to see if PayPal has updated the order status to paid
 */
public class PayPalCheckingThread extends Thread
{
    /*
        The maximum number of calls we are willing to make
     */
    public static final int INTERVAL_COUNT  = 30;

    /*
        Time to wait between checking the paypal status
     */
    public static final int INTERVAL_LENGTH = 5000;

    @ToString
    @EqualsAndHashCode(callSuper = true)
    public static class PayPalCheckingThreadSuccessEvent extends TrackableEvent
    {
        @Getter
        @Setter
        Order order;

        public PayPalCheckingThreadSuccessEvent(Order order)
        {
            this.order = order;
        }
    }

    public static class PayPalCheckingThreadErrorEvent extends ErrorEvent
    {
        public PayPalCheckingThreadErrorEvent(String error)
        {
            super(error);
        }
    }

    private int callCount = 0;

    PaymentPayPalPayCashResponse response;

    private String uniqueTrackableId;

    private long mLastCalledAt;

    /**
     * Registers on the bus and sends the first poll from the constructor, on the thread that
     * creates this object.
     */
    public PayPalCheckingThread(PaymentPayPalPayCashResponse response)
    {
        this.response = response;
        EventBus.getDefault().register(this);
        uniqueTrackableId = TrackableEvent.generateUniqueTrackableId();
        // Dated one interval back so the first poll goes out without waiting.
        mLastCalledAt = new Date().getTime() - INTERVAL_LENGTH;
        pollPayPal();
    }

    /**
     * Every call is counted, including the first. This allows at most 30 polls, each at least 5000
     * ms after the last, which is about 145 s from first to last. The 31st attempt reports a
     * timeout instead.
     */
    private void pollPayPal()
    {
        callCount++;
        if (callCount > INTERVAL_COUNT)
        {
            onError(getTimeoutString());
        }
        else
        {
            // Later polls come from onEvent, so this sleep blocks the thread that delivered the
            // previous response.
            waitUntilIntervalHasPassed();
            new PaymentInteractor().pollPayPal(response, uniqueTrackableId);
        }
    }

    /*
        Only called for error codes ie. Network error
     */
    public void onEvent(PaymentInteractor.PollPayPalErrorEvent event)
    {
        // Other checks post on the same bus. The trackable id picks out the events that belong to
        // this instance.
        if (event.getTrackableId().equals(uniqueTrackableId))
        {
            onError(event.getError());
        }
    }

    /*
        Called if the response is posted. We do LOOK for the success message ourselves
     */
    public void onEvent(PaymentInteractor.PollPayPalResponseEvent event)
    {
        if (event.getTrackableId().equals(uniqueTrackableId))
        {
            // A successful response with a blank order id counts as not yet paid and triggers
            // another poll.
            if (event.getPayPalResponse().isSuccessful() && StringUtils.isNotBlank(event.getPayPalResponse().getOrderId()))
            {
                // Payment is complete. Go and get the order.
                OrderInteractor.fetchOrderAfterSuccessfulPayment(response.getOrderId(), uniqueTrackableId);
            }
            else
            {
                pollPayPal();
            }
        }
    }

    public void onEvent(OrderInteractor.FetchOrderAfterSuccessfulPaymentErrorEvent event)
    {
        if (event.getTrackableId().equals(uniqueTrackableId))
        {
            onError(event.getError());
        }
    }

    public void onEvent(OrderInteractor.FetchOrderAfterSuccessfulPaymentSuccessEvent event)
    {
        if (event.getTrackableId().equals(uniqueTrackableId))
        {
            // Send a sticky success event
            // Note you will need to RemoveStickyEvent / Broadcast a new class that extends this one  if you want to receive success messages again

            // Sticky to ensure that nothing is missed during lifecycle switches
            EventBus.getDefault().postSticky(new PayPalCheckingThreadSuccessEvent(event.getOrder()));
            // After unregistering, this instance gets no more events, so the check ends here.
            EventBus.getDefault().unregister(this);
        }
    }

    private void onError(String error)
    {
        // Send the error message
        EventBus.getDefault().post(new PayPalCheckingThreadErrorEvent(error));
        // Every error path ends here, so no further polls are sent after an error.
        EventBus.getDefault().unregister(this);
    }

    /**
     * Falls back to the fixed English text when the context service is missing.
     */
    private String getTimeoutString()
    {
        String timeoutString = "PayPal timed out";
        try
        {
            timeoutString = ContextService.getInstance().getResources().getString(R.string.gettingPayPalStatusTimedOut);
        }
        catch (ContextService.ServiceMissingException e)
        {
            // Just keep using the English one for now
        }
        return timeoutString;
    }

    /*
        Allows us to make sure we do not hit the paypal server too fast
     */
    private void waitUntilIntervalHasPassed()
    {
        long currentTime = new Date().getTime();
        long timePassedSinceLastCall = currentTime - mLastCalledAt;
        // E.g. if the last call was 2000 ms ago, this sleeps 3000 ms. At 5000 ms or more it does
        // not sleep.
        long timeToSleepToMeetInterval = INTERVAL_LENGTH - timePassedSinceLastCall;
        if (timeToSleepToMeetInterval > 0)
        {
            try
            {
                sleep(timeToSleepToMeetInterval);
            }
            catch (InterruptedException e)
            {
                // Restore the interrupted status of the thread
                Thread.currentThread().interrupt();
            }
        }
        // Taken after the sleep, so the next interval counts from when this call goes out.
        mLastCalledAt = new Date().getTime();
    }
}
