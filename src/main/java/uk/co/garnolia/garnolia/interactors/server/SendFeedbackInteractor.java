/*
 * Sends a user's feedback text to the server and reports the outcome on the default EventBus: a
 * sendFeedbackSuccessEvent with a toast, or a sendFeedbackErrorEvent. The request is queued as a
 * StandardCallbackRunnable on the server query handler, and this code stores nothing locally.
 */
package uk.co.garnolia.garnolia.interactors.server;

import android.widget.Toast;

import de.greenrobot.event.EventBus;

import retrofit.client.Response;

import uk.co.garnolia.garnolia.R;
import uk.co.garnolia.garnolia.data.api.PMService;
import uk.co.garnolia.garnolia.data.api.bodys.request.SendFeedbackRequestBody;
import uk.co.garnolia.garnolia.data.api.bodys.response.SendFeedbackResponseBody;
import uk.co.garnolia.garnolia.interactors.common.CallbackRunnable;
import uk.co.garnolia.garnolia.interactors.common.ErrorEvent;
import uk.co.garnolia.garnolia.interactors.common.StandardCallbackRunnable;
import uk.co.garnolia.garnolia.service.ContextService;
import uk.co.garnolia.garnolia.utils.ToastUtils;

public class SendFeedbackInteractor {
    /**
     * Sends a feedback message
     * @param sendFeedback The feedback message
     */
    public static void sendFeedback(final String sendFeedback){
        CallbackRunnable<SendFeedbackResponseBody> callback = new StandardCallbackRunnable<SendFeedbackResponseBody>(new sendFeedbackErrorEvent()){
            @Override
            public void onRequestReady(String sid, PMService service, PMService loggingService) throws ContextService.ServiceMissingException {
                // The body carries the uuid and app session id derived from sid alongside the
                // message text.
                service.sendFeedback(
                        new SendFeedbackRequestBody(
                                getUuid(sid),
                                getAppSessionId(sid),
                                sendFeedback
                        ),
                        this
                );
            }

            @Override
            public void onSuccessfulResponse(final SendFeedbackResponseBody sendFeedbackResponseBody, Response response) throws ContextService.ServiceMissingException {
                // Success needs both a non-null data object and its success flag; if either is
                // missing, the error event is posted and no toast is shown.
                if (sendFeedbackResponseBody.getData() != null && sendFeedbackResponseBody.getData().isSuccess()){
                    ToastUtils.makeText(R.string.feedbackSent,Toast.LENGTH_LONG);
                    EventBus.getDefault().post(new sendFeedbackSuccessEvent());
                } else {
                    // Posted directly on the EventBus rather than through fireError, so this code
                    // sets no message on it.
                    EventBus.getDefault().post(new sendFeedbackErrorEvent());
                }
            }
        };
        // Both names are set before the callback is posted to the server query handler.
        callback.setAnalyticsName("/api/ApiCreateFeedback");
        callback.setLogging("sendFeedback()");
        ContextService.getServerQueryHandler().post(callback);
    }

    public static class sendFeedbackErrorEvent extends ErrorEvent {}

    public static class sendFeedbackSuccessEvent {}
}
