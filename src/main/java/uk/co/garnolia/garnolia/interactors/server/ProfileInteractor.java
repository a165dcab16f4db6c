/*
 * Sends profile requests to the server (fetching the account profile, saving edited account
 * details and changing the password) and reports each outcome on the default EventBus as a success
 * or error event. Each public method builds a StandardCallbackRunnable with its own error event,
 * names it for analytics and logging, and posts it to the server query handler. onRequestReady
 * sends the request with identifiers derived from the session id, and onSuccessfulResponse hands
 * database work to a DatabaseQueryRunnable that shares the same error event. The logged-in
 * UserAccount from ContextService is the shared state that both update methods modify and persist.
 */
package uk.co.garnolia.garnolia.interactors.server;

import android.widget.Toast;

import de.greenrobot.event.EventBus;

import java.sql.SQLException;

import lombok.Data;
import retrofit.client.Response;

import uk.co.garnolia.garnolia.R;
import uk.co.garnolia.garnolia.data.api.PMService;
import uk.co.garnolia.garnolia.data.api.bodys.request.FetchAccountProfileRequestBody;
import uk.co.garnolia.garnolia.data.api.bodys.request.PasswordUpdateRequestBody;
import uk.co.garnolia.garnolia.data.api.bodys.request.UserAccountUpdateRequestBody;
import uk.co.garnolia.garnolia.data.api.bodys.response.FetchAccountProfileResponseBody;
import uk.co.garnolia.garnolia.data.api.bodys.response.UserAccountUpdateResponseBody;
import uk.co.garnolia.garnolia.data.orm.models.UserAccount;
import uk.co.garnolia.garnolia.interactors.common.CallbackRunnable;
import uk.co.garnolia.garnolia.interactors.common.DatabaseQueryRunnable;
import uk.co.garnolia.garnolia.interactors.common.ErrorEvent;
import uk.co.garnolia.garnolia.interactors.common.StandardCallbackRunnable;
import uk.co.garnolia.garnolia.service.ContextService;
import uk.co.garnolia.garnolia.utils.Log;
import uk.co.garnolia.garnolia.utils.ToastUtils;
import uk.co.garnolia.garnolia.utils.network.NetworkUtils;

public class ProfileInteractor {


    public static class FetchPersonalDetailsErrorEvent extends ErrorEvent {}

    @Data
    public static class FetchPersonalDetailsSuccessEvent {
        /**
         * The account record parsed from the profile response, already saved locally when the
         * event is posted.
         */
        UserAccount userAccount;
        public FetchPersonalDetailsSuccessEvent(UserAccount userAccount){
            this.userAccount = userAccount;
        }

    }

    public static class UpdateAccountDetailsErrorEvent extends ErrorEvent {}

    /**
     * Event to get called upon successful update of user account details, user details are
     * returned with new data.
     */
    @Data
    public static class UpdateAccountDetailsSuccessEvent {
        /**
         * The logged-in account after the submitted values were copied onto it and saved.
         */
        UserAccount userAccount;
        public UpdateAccountDetailsSuccessEvent(UserAccount userAccount){
            this.userAccount = userAccount;
        }
    }

    public static class UpdatePasswordErrorEvent extends ErrorEvent {}

    /**
     * Carries no data; the new password is already stored on the local account when this is
     * posted.
     */
    public static class UpdatePasswordSuccessEvent {}


    /**
     * Fetches the account profile, saves the server copy as the local account record, then posts
     * FetchPersonalDetailsSuccessEvent carrying it.
     */
    public static void fetchPersonalDetailsFromServer(){
        CallbackRunnable<FetchAccountProfileResponseBody> callback = new StandardCallbackRunnable<FetchAccountProfileResponseBody>(new FetchPersonalDetailsErrorEvent()){

            @Override
            public void onRequestReady(String sid, PMService service, PMService loggingService) throws ContextService.ServiceMissingException {
                // The uuid and app session id are both derived from sid by the inherited helpers,
                // so the request body needs nothing beyond the session.
                service.fetchAccountProfile(
                        new FetchAccountProfileRequestBody(
                                getUuid(sid),
                                getAppSessionId(sid)
                        ),
                        this);
            }

            @Override
            public void onSuccessfulResponse(final FetchAccountProfileResponseBody fetchAccountProfileResponseBody, Response response) throws ContextService.ServiceMissingException {
                new DatabaseQueryRunnable(getErrorEvent()) {
                    @Override
                    public void safeRun() throws SQLException, ContextService.ServiceMissingException {
                        // Takes the first profile of the first data entry. An empty data or
                        // my_profile list makes get(0) throw IndexOutOfBoundsException inside
                        // safeRun, so this code then saves nothing and posts no success event.
                        UserAccount newUserAccount = fetchAccountProfileResponseBody.getData().get(0).getMy_profile().get(0);
                        // Saved before the event is posted so subscribers reading the database see
                        // the new values.
                        newUserAccount.update();
                        EventBus.getDefault().post(new FetchPersonalDetailsSuccessEvent(newUserAccount));
                    }
                };
            }
        };
        // Both names are set before the callback is posted to the server query handler.
        callback.setAnalyticsName("/api/ApiAccountProfile");
        callback.setLogging("fetchAccountProfile()");
        ContextService.getServerQueryHandler().post(callback);
    }

    /**
     * Sends every editable account field plus the logged-in user's id. On a server-reported
     * success it copies these same values onto the local account rather than taking them from the
     * response.
     */
    public static void updateAccountDetails(
            final String title,
            final String firstName,
            final String lastName,
            final String email,
            final String mobile,
            final String telephone,
            final String address1,
            final String address2,
            final String address3,
            final String address4,
            final String address5,
            final String address6,
            final String postcode,
            final String gender,
            final String dob
    ){
        CallbackRunnable<UserAccountUpdateResponseBody> callback = new StandardCallbackRunnable<UserAccountUpdateResponseBody>(new UpdateAccountDetailsErrorEvent()){
            @Override
            public void onRequestReady(String sid, PMService service, PMService loggingService) throws ContextService.ServiceMissingException {
                // getLoggedInUser can throw NotLoggedInException while the body is being built; in
                // that case no request is sent and an error event is fired instead.
                try {
                    service.updateUserAccountDetails(
                            new UserAccountUpdateRequestBody(
                                    getUuid(sid),
                                    getAppSessionId(sid),
                                    title,
                                    firstName,
                                    lastName,
                                    email,
                                    mobile,
                                    telephone,
                                    address1,
                                    address2,
                                    address3,
                                    address4,
                                    address5,
                                    address6,
                                    postcode,
                                    gender,
                                    dob,
                                    String.valueOf(ContextService.getLoggedInUser().getId())
                            ),
                            this
                    );
                } catch (NetworkUtils.NotLoggedInException e) {
                    fireError("Not Logged In");
                    Log.e(e);
                }
            }

            @Override
            public void onSuccessfulResponse(final UserAccountUpdateResponseBody userAccountUpdateResponseBody, Response response) throws ContextService.ServiceMissingException {
                // A null or empty data list fails with the localised noData string without
                // touching the database.
                if (userAccountUpdateResponseBody.getData() != null && userAccountUpdateResponseBody.getData().size() != 0) {
                    new DatabaseQueryRunnable(getErrorEvent()) {
                        @Override
                        public void safeRun() throws SQLException, ContextService.ServiceMissingException {
                            UserAccountUpdateResponseBody.UserAccountUpdateResponseBodyDataUser updatedUser = userAccountUpdateResponseBody.getData().get(0).getUser();
                            // The server's own message is used both for the success toast and as
                            // the error text when isSuccess is false.
                            if (updatedUser.isSuccess()) {
                                try {
                                    // The local record is changed only after success, so a
                                    // rejected update leaves stored details as they were; for
                                    // example, a lastName of "Smith" that the server refuses keeps
                                    // the old last name locally.
                                    UserAccount userAccount = ContextService.getLoggedInUser();
                                    userAccount.setTitle(title);
                                    userAccount.setFirstName(firstName);
                                    userAccount.setLastName(lastName);
                                    userAccount.setEmail(email);
                                    userAccount.setMob(mobile);
                                    userAccount.setTel(telephone);
                                    userAccount.setAddress1(address1);
                                    userAccount.setAddress2(address2);
                                    userAccount.setAddress3(address3);
                                    userAccount.setAddress4(address4);
                                    userAccount.setAddress5(address5);
                                    userAccount.setAddress6(address6);
                                    userAccount.setPostCode(postcode);
                                    userAccount.setGender(gender);
                                    userAccount.setDob(dob);

                                    // Persisted before the toast and event so subscribers see the
                                    // saved values.
                                    userAccount.update();

                                    ToastUtils.makeText(updatedUser.getMessage(),Toast.LENGTH_LONG);
                                    EventBus.getDefault().post(new UpdateAccountDetailsSuccessEvent(userAccount));
                                } catch (NetworkUtils.NotLoggedInException e){
                                    fireError("Not Logged In");
                                    Log.e(e);
                                }
                            } else {
                                fireError(updatedUser.getMessage());
                            }
                        }
                    };
                } else {
                    fireError(ContextService.getInstance().getResources().getString(R.string.noData));
                }
            }
        };
        // updatePassword reports under this same analytics name.
        callback.setAnalyticsName("/api/ApiSaveAccount");
        callback.setLogging("updateUserAccountDetails()");
        ContextService.getServerQueryHandler().post(callback);
    }

    /**
     * Sends the current and new password; the local account's stored password changes only after
     * the server reports success.
     */
    public static void updatePassword(
            final String currentPassword,
            final String newPassword
    ){
        CallbackRunnable<UserAccountUpdateResponseBody> callback = new StandardCallbackRunnable<UserAccountUpdateResponseBody>(new UpdatePasswordErrorEvent()){

            @Override
            public void onRequestReady(String sid, PMService service, PMService loggingService) throws ContextService.ServiceMissingException {
                service.updateUserAccountPassword(
                        new PasswordUpdateRequestBody(
                                getUuid(sid),
                                getAppSessionId(sid),
                                currentPassword,
                                newPassword
                        ),
                        this
                );
            }

            @Override
            public void onSuccessfulResponse(final UserAccountUpdateResponseBody userAccountUpdateResponseBody, Response response) throws ContextService.ServiceMissingException {
                // Only null is rejected here. An empty list passes and is caught by the second
                // check inside safeRun, so both routes fire the same "Error updating password"
                // text.
                if (userAccountUpdateResponseBody.getData() != null) {
                    new DatabaseQueryRunnable(getErrorEvent()) {
                        @Override
                        public void safeRun() throws SQLException, ContextService.ServiceMissingException {
                            if (userAccountUpdateResponseBody.getData() != null && userAccountUpdateResponseBody.getData().size() != 0){
                                UserAccountUpdateResponseBody.UserAccountUpdateResponseBodyDataUser user = userAccountUpdateResponseBody.getData().get(0).getUser();
                                if (user.isSuccess()) {
                                    try {
                                        UserAccount userAccount = ContextService.getLoggedInUser();
                                        // Set only when isSuccess is true, keeping the local
                                        // record in step with the server.
                                        userAccount.setPassword(newPassword);

                                        userAccount.update();

                                        // Unlike the account update, the success toast uses a
                                        // fixed string resource rather than the server message.
                                        ToastUtils.makeText(R.string.yourPasswordHasBeenUpdated, Toast.LENGTH_LONG);
                                        EventBus.getDefault().post(new UpdatePasswordSuccessEvent());
                                    } catch (NetworkUtils.NotLoggedInException e){
                                        fireError("Not Logged In");
                                    }
                                } else {
                                    // On rejection the server's message is passed on as the error
                                    // text.
                                    String errorMessage = user.getMessage();
                                    fireError(errorMessage);
                                }
                            } else {
                                fireError("Error updating password");
                            }
                        }
                    };
                } else {
                    fireError("Error updating password");
                }
            }
        };
        callback.setAnalyticsName("/api/ApiSaveAccount");
        callback.setLogging("updateUserAccountPassword()");
        ContextService.getServerQueryHandler().post(callback);
    }



}
