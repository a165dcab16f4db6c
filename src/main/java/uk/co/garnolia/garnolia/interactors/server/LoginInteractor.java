/*
 * Wraps each server API call used for account and notification handling (login, logout, badges and
 * message of the day, notification settings, password-reset email check and push token
 * registration) in a callback runnable, posts it to ContextService's server query handler, and
 * reports results by posting event objects on the default EventBus. Each callback's onRequestReady
 * builds a request body, usually from session data derived from sid, and passes itself to the
 * PMService call. onSuccessfulResponse then reads the body, and failures go through fireError with
 * the error event given to the constructor. Data that must be kept is written inside
 * DatabaseQueryRunnable blocks before the success event is posted. Logout chains two requests: the
 * push token is removed first, and the sign-out follows.
 */
package uk.co.garnolia.garnolia.interactors.server;

import android.content.Context;
import android.provider.Settings;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import de.greenrobot.event.EventBus;

import java.io.IOException;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.Data;

import retrofit.client.Response;

import uk.co.garnolia.garnolia.R;
import uk.co.garnolia.garnolia.data.api.PMService;
import uk.co.garnolia.garnolia.data.api.bodys.ErrorResponseBody;
import uk.co.garnolia.garnolia.data.api.bodys.request.BadgesAndMotdRequestBody;
import uk.co.garnolia.garnolia.data.api.bodys.request.FetchNotificationSettingsRequestBody;
import uk.co.garnolia.garnolia.data.api.bodys.request.FmpEmailRequestBody;
import uk.co.garnolia.garnolia.data.api.bodys.request.LoginRequestBody;
import uk.co.garnolia.garnolia.data.api.bodys.request.SaveNotificationSettingsRequestBody;
import uk.co.garnolia.garnolia.data.api.bodys.request.SetGcmTokenRequestBody;
import uk.co.garnolia.garnolia.data.api.bodys.request.SignoutRequestBody;
import uk.co.garnolia.garnolia.data.api.bodys.request.UnregisterGCMRequestBody;
import uk.co.garnolia.garnolia.data.api.bodys.response.AbstractResponseStandardApi;
import uk.co.garnolia.garnolia.data.api.bodys.response.BadgesAndMotdResponseBody;
import uk.co.garnolia.garnolia.data.api.bodys.response.FetchNotificationSettingsResponseBody;
import uk.co.garnolia.garnolia.data.api.bodys.response.FmpEmailResponseBody;
import uk.co.garnolia.garnolia.data.api.bodys.response.LoginResponseBody;
import uk.co.garnolia.garnolia.data.orm.models.Badges;
import uk.co.garnolia.garnolia.data.orm.models.Motd;
import uk.co.garnolia.garnolia.data.orm.models.NotificationSetting;
import uk.co.garnolia.garnolia.data.orm.models.PMApp;
import uk.co.garnolia.garnolia.data.orm.models.UserAccount;
import uk.co.garnolia.garnolia.gcm.GCMUtils;
import uk.co.garnolia.garnolia.interactors.common.CallbackRunnable;
import uk.co.garnolia.garnolia.interactors.common.DatabaseQueryRunnable;
import uk.co.garnolia.garnolia.interactors.common.ErrorEvent;
import uk.co.garnolia.garnolia.interactors.common.StandardCallbackRunnable;
import uk.co.garnolia.garnolia.service.ContextService;
import uk.co.garnolia.garnolia.utils.network.NetworkUtils;

public class LoginInteractor {
  /**
   * Sends the credentials, then takes the first account in the response data and copies onto it
   * the first non-null app session key among its apps. For example, apps [A with null key, B with
   * key "k"] give the account key "k". If there is no account, the server's err text is fired, or
   * the usernameNotFound string if err is null or empty.
   */
  public static void login(final String username, final String password) {
    CallbackRunnable callback =
        new StandardCallbackRunnable<LoginResponseBody>(new LoginFailedEvent()) {
          @Override
          protected boolean isAuthenticationRequired() {
            // The request body holds only username and password, not sid, so this callback opts
            // out of the authenticated path.
            return false;
          }

          @Override
          public void onRequestReady(String sid, PMService pmService, PMService loggingService) {
            pmService.logIn(new LoginRequestBody(username, password), this);
          }

          @Override
          public void onSuccessfulResponse(LoginResponseBody loginResponseBody, Response response)
                  throws ContextService.ServiceMissingException {
            if (loginResponseBody.getData() != null && loginResponseBody.getData().size() != 0) {
              UserAccount account = loginResponseBody.getData().get(0);
              // Stops at the first app with a key. If no app has one, the account keeps whatever
              // session key it already had.
              for (PMApp app : account.getApps()) {
                if (app.getAppSessionKey() != null) {
                  account.setAppSessionKey(app.getAppSessionKey());
                  break;
                }
              }
              EventBus.getDefault().post(new LoginSucceededEvent(account));
            } else if (loginResponseBody.getErr() != null && loginResponseBody.getErr().length() > 0) {
              fireError(loginResponseBody.getErr());
            } else {
              fireError(ContextService.getInstance().getString(R.string.usernameNotFound));
            }
          }
        };
    // Analytics name and logging label are set before the callback is posted, as in every method
    // below.
    callback.setAnalyticsName("/api/ApiGuestLogin");
    callback.setLogging("logIn()");
    ContextService.getServerQueryHandler().post(callback);
  }

  /**
   * Reads the push registration id on the caller's thread, then does the rest on a new thread.
   * There it queues the unregister request, unregisters from GCM, clears the stored registration
   * id and creates a DatabaseQueryRunnable that clears the UserAccount table. When the unregister
   * request returns, a sign-out request follows.
   */
  public static void logout(final Context context) {
    final String registrationId = GCMUtils.getRegistrationId(context);
    StandardCallbackRunnable<AbstractResponseStandardApi> callback =
        new StandardCallbackRunnable<AbstractResponseStandardApi>(new LogoutErrorEvent()) {
          // Holds the logged-in account captured in onRequestReady, so the chained sign-out
          // request can still use its uuid and session key. It stays null if no user is logged in.
          UserAccount userAccount = null;

          @Override
          public void onRequestReady(String sid, PMService pmService, PMService loggingService) {
            try {
              // With no logged-in user this throws NotLoggedInException. The error is then fired,
              // no unregister request is sent, and the sign-out request never starts.
              userAccount = ContextService.getLoggedInUser();
              pmService.unregisterGCM(
                      new UnregisterGCMRequestBody(
                              getUuid(sid),
                              getAppSessionId(sid),
                              userAccount.getEmail(),
                              registrationId
                      ),
                      this);
            } catch (NetworkUtils.NotLoggedInException e) {
              fireError(e.getMessage());
            }
          }

          @Override
          public void onSuccessfulResponse(AbstractResponseStandardApi errorResponseBody, Response response)
                  throws ContextService.ServiceMissingException {
            // A parsed body and an empty response both lead to sign-out, so the second request is
            // sent either way.
            onNonErrorResponse();
          }

          @Override
          protected void onEmptyResponse(int statusCode) {
            onNonErrorResponse();
          }

          // Queues the sign-out request as a plain CallbackRunnable. Its body is built from the
          // saved account's uuid and app session key rather than from sid.
          private void onNonErrorResponse() {
            CallbackRunnable callback = new CallbackRunnable<ErrorResponseBody>(new LogoutErrorEvent()) {
              @Override
              public void onRequestReady(String sid, PMService pmService, PMService loggingService)
                      throws ContextService.ServiceMissingException {
                pmService.signOut(
                        new SignoutRequestBody(userAccount.getUuid(), userAccount.getAppSessionKey()),
                        this);
              }

              @Override
              public void onSuccessfulResponse(ErrorResponseBody errorResponseBody, Response response)
                      throws ContextService.ServiceMissingException {
                onLogout();
              }

              @Override
              protected void onEmptyResponse(int statusCode) {
                onLogout();
              }
            };
            callback.setAnalyticsName("/api/AccountSignOut");
            callback.setLogging("signOut()");
            ContextService.getServerQueryHandler().post(callback);
          }

          // The logged-in user is cleared before the event is posted, so subscribers already see
          // no user.
          private void onLogout() {
            ContextService.setLoggedInUser(null);
            EventBus.getDefault().post(new LogoutSuccessEvent());
          }
        };
    callback.setAnalyticsName("/api/RemoveApnsToken");
    callback.setLogging("unregisterGCM()");
    // GoogleCloudMessaging.unregister is a blocking network call, so this work runs off the
    // calling thread.
    Thread thread = new Thread() {
      @Override
      public void run() {
        ContextService.getServerQueryHandler().post(callback);
        try {
          // An IOException is only printed. The stored id is still cleared and the local account
          // table still emptied.
          GoogleCloudMessaging.getInstance(context).unregister();
        } catch (IOException e) {
          e.printStackTrace();
        }
        GCMUtils.clearRegistrationId(context);
        new DatabaseQueryRunnable(null) {
          @Override
          public void safeRun() throws SQLException, ContextService.ServiceMissingException {
            ContextService.clearTable(UserAccount.class);
            // LogoutSuccessEvent is also posted from onLogout after sign-out, so it can arrive
            // from both paths.
            EventBus.getDefault().post(new LogoutSuccessEvent());
          }
        };
      }
    };
    thread.start();
  }

  /**
   * Carries no data. Subscribers learn only that logout finished.
   */
  public static class LogoutSuccessEvent {
  }

  public static class LogoutErrorEvent extends ErrorEvent {
  }

  @Data
  public static class LoginSucceededEvent {
    private UserAccount account;

    public LoginSucceededEvent(UserAccount account) {
      this.account = account;
    }
  }

  public static class LoginFailedEvent extends ErrorEvent {
  }

  /**
   * Uses only the first element of the response data. Its message of the day and badges are stored
   * if present, then both are read back by id 0 and posted. So the event carries the stored
   * values, even ones the response left out. Null or empty data posts nothing and fires no error.
   */
  public static void getBadgesAndMotd() {
    StandardCallbackRunnable<BadgesAndMotdResponseBody> callback =
        new StandardCallbackRunnable<BadgesAndMotdResponseBody>(new MessageOfTheDayRetrievedErrorEvent()) {
          @Override
          public void onRequestReady(String sid, PMService pmService, PMService loggingService)
                  throws ContextService.ServiceMissingException {
            pmService.getBadgesAndMotd(
                    new BadgesAndMotdRequestBody(getUuid(sid), getAppSessionId(sid)),
                    this);
          }

          @Override
          public void onSuccessfulResponse(BadgesAndMotdResponseBody badgesAndMotdResponseBody, Response response)
                  throws ContextService.ServiceMissingException {
            if (badgesAndMotdResponseBody.getData() != null &&
                    badgesAndMotdResponseBody.getData().size() > 0) {
              new DatabaseQueryRunnable(getErrorEvent()) {
                @Override
                public void safeRun() throws SQLException, ContextService.ServiceMissingException {
                  if (badgesAndMotdResponseBody.getData().get(0).getMotd() != null) {
                    ContextService.getMotdsDao().createOrUpdate(
                            badgesAndMotdResponseBody.getData().get(0).getMotd());
                  }
                  if (badgesAndMotdResponseBody.getData().get(0).getBadges() != null) {
                    ContextService.getBadgesDao().createOrUpdate(
                            badgesAndMotdResponseBody.getData().get(0).getBadges());
                  }
                  // Re-reading after the writes means a response holding only badges still posts
                  // the message of the day stored earlier under id 0.
                  Motd persistedMotd = ContextService.getMotdsDao().queryForId(0);
                  Badges persistedBadges = ContextService.getBadgesDao().queryForId(0);
                  EventBus.getDefault().post(new MessageOfTheDayRetrievedEvent(persistedMotd, persistedBadges));
                }
              };
            }
          }
        };
    callback.setAnalyticsName("/api/ApiFetchFeedOverview");
    callback.setLogging("getBadgesAndMotd()");
    ContextService.getServerQueryHandler().post(callback);
  }

  @Data
  public static class MessageOfTheDayRetrievedEvent {
    Motd messageOfTheDay;
    Badges badges;

    public MessageOfTheDayRetrievedEvent(Motd messageOfTheDay, Badges badges) {
      this.messageOfTheDay = messageOfTheDay;
      this.badges = badges;
    }
  }

  public static class MessageOfTheDayRetrievedErrorEvent extends ErrorEvent {
  }

  /**
   * Stores every setting from the first response element, then posts the full list. Null or empty
   * data fires the noNotificationSettingsReceivedFromServer error instead.
   */
  public static void fetchNotificationSettings() {
    StandardCallbackRunnable<FetchNotificationSettingsResponseBody> callback =
        new StandardCallbackRunnable<FetchNotificationSettingsResponseBody>(new FetchNotificationSettingsErrorEvent()) {
          @Override
          public void onRequestReady(String sid, PMService pmService, PMService loggingService)
                  throws ContextService.ServiceMissingException {
            pmService.fetchNotificationSettings(
                new FetchNotificationSettingsRequestBody(getUuid(sid), getAppSessionId(sid)), this);
          }

          @Override
          public void onSuccessfulResponse(FetchNotificationSettingsResponseBody fetchNotificationSettingsResponseBody, Response response)
                  throws ContextService.ServiceMissingException {
            if (fetchNotificationSettingsResponseBody.getData() != null &&
                fetchNotificationSettingsResponseBody.getData().size() > 0) {
              new DatabaseQueryRunnable(getErrorEvent()) {
                @Override
                public void safeRun() throws SQLException, ContextService.ServiceMissingException {
                  List<NotificationSetting> notificationSettingList = fetchNotificationSettingsResponseBody.getData().get(0).getSettings();
                  for (NotificationSetting notificationSetting : notificationSettingList) {
                    // Each setting saves itself. The whole loop runs inside one
                    // DatabaseQueryRunnable, so the event follows all the writes.
                    notificationSetting.createOrUpdate();
                  }
                  EventBus.getDefault().post(new FetchNotificationSettingsSuccessEvent(notificationSettingList));
                }
              };
            } else {
              fireError(ContextService.getInstance().getResources().getString(R.string.noNotificationSettingsReceivedFromServer));
            }
          }
        };
    callback.setAnalyticsName("/api/ApiNotificationFetchSettings");
    callback.setLogging("fetchNotificationSettings()");
    ContextService.getServerQueryHandler().post(callback);
  }

  @Data
  public static class FetchNotificationSettingsSuccessEvent {
    List<NotificationSetting> notificationSettings;

    public FetchNotificationSettingsSuccessEvent(List<NotificationSetting> notificationSettings) {
      this.notificationSettings = notificationSettings;
    }
  }

  public static class FetchNotificationSettingsErrorEvent extends ErrorEvent {
  }

  /**
   * Sends the map of setting id strings to values, then ignores the response body. For each entry
   * it updates the matching local row in its own DatabaseQueryRunnable and posts one success event
   * per entry. An empty map posts no events.
   */
  public static void updateNotificationSettings(final HashMap<String, String> modifiedSettingValues) {
    StandardCallbackRunnable<FetchNotificationSettingsResponseBody> callback =
        new StandardCallbackRunnable<FetchNotificationSettingsResponseBody>(new UpdateNotificationSettingsErrorEvent()) {
          @Override
          public void onRequestReady(String sid, PMService pmService, PMService loggingService)
              throws ContextService.ServiceMissingException {
            pmService.updateNotificationSettings(
                new SaveNotificationSettingsRequestBody(getUuid(sid), getAppSessionId(sid),
                    modifiedSettingValues), this);
          }

          @Override
          public void onSuccessfulResponse(FetchNotificationSettingsResponseBody fetchNotificationSettingsResponseBody, Response response)
              throws ContextService.ServiceMissingException {
            // The entry is final so the anonymous runnable created in each iteration can capture
            // it.
            for (final Map.Entry<String, String> setting : modifiedSettingValues.entrySet()) {
              new DatabaseQueryRunnable(getErrorEvent()) {
                @Override
                public void safeRun() throws SQLException, ContextService.ServiceMissingException {
                  // Keys must be decimal integers matching the local setting ids, since they are
                  // parsed with Integer.parseInt.
                  NotificationSetting notificationSetting  = ContextService.getNotificationSettingsDao().queryForId(Integer.parseInt(setting.getKey()));
                  // Value "0" selects instant email: {"12":"0"} sets setting 12 to instant 1,
                  // summary 0. Any other value, such as "1", sets instant 0, summary 1.
                  if (setting.getValue().equals("0")) {
                    notificationSetting.setInstantEmail(1);
                    notificationSetting.setSummaryEmail(0);
                  } else {
                    notificationSetting.setInstantEmail(0);
                    notificationSetting.setSummaryEmail(1);
                  }
                  ContextService.getNotificationSettingsDao().update(notificationSetting);
                  EventBus.getDefault().post(new UpdateNotificationSettingsSuccessEvent(notificationSetting));
                }
              };
            }
          }
        };
    callback.setAnalyticsName("/api/ApiSaveNotificationSettings");
    callback.setLogging("updateNotificationSettings()");
    ContextService.getServerQueryHandler().post(callback);
  }

  @Data
  public static class UpdateNotificationSettingsSuccessEvent {
    /**
     * Holds one updated setting, since one event is posted per changed entry.
     */
    NotificationSetting notificationSettings;

    public UpdateNotificationSettingsSuccessEvent(NotificationSetting notificationSettings) {
      this.notificationSettings = notificationSettings;
    }
  }

  public static class UpdateNotificationSettingsErrorEvent extends ErrorEvent {
  }

  /**
   * Validates a password-reset email without a session. It succeeds only when the first data
   * element reports success, and then posts that element's message as text. Null or empty data, or
   * a failed check, fires the emailInvalid error.
   */
  public static void checkFmpEmailAddress(final String fmpEmail) {
    CallbackRunnable callback =
        new StandardCallbackRunnable<FmpEmailResponseBody>(new CheckFMPEmailAddressErrorEvent()) {
          @Override
          protected boolean isAuthenticationRequired() {
            return false;
          }

          @Override
          public void onRequestReady(String sid, PMService pmService, PMService loggingService)
              throws ContextService.ServiceMissingException {
            pmService.fmpValidate(new FmpEmailRequestBody(fmpEmail), this);
          }

          @Override
          public void onSuccessfulResponse(FmpEmailResponseBody fmpEmailResponseBody, Response response)
              throws ContextService.ServiceMissingException {
            if (fmpEmailResponseBody.getData() != null && fmpEmailResponseBody.getData().size() > 0
                && fmpEmailResponseBody.getData().get(0).isSuccess()) {
              EventBus.getDefault().post(new CheckFMPEmailAddressSuccessEvent(fmpEmailResponseBody.getData().get(0).getMessage().toString()));
            } else {
              fireError(ContextService.getInstance().getResources().getString(R.string.emailInvalid));
            }
          }
        };
    callback.setAnalyticsName("/api/GuestSendPasswordResetToken");
    callback.setLogging("fmpValidate()");
    ContextService.getServerQueryHandler().post(callback);
  }

  @Data
  public static class CheckFMPEmailAddressSuccessEvent {
    /**
     * Set from the message's toString() value.
     */
    String message;

    public CheckFMPEmailAddressSuccessEvent(String message) {
      this.message = message;
    }
  }

  public static class CheckFMPEmailAddressErrorEvent extends ErrorEvent {
  }

  /**
   * Registers the push token with the server. The device id sent is ANDROID_ID with a fixed suffix
   * appended. The token is stored locally only when the response data list is empty, and the
   * completion event is posted in both cases.
   */
  public static void sendRegistrationIdToBackend(final String regId) {
    CallbackRunnable callback = new StandardCallbackRunnable<LoginResponseBody>(
        new GCMRegistrationFailureEvent()) {
      @Override
      public void onRequestReady(String sid, PMService pmService, PMService loggingService)
          throws ContextService.ServiceMissingException {
        pmService.setGcmToken(
            new SetGcmTokenRequestBody(getUuid(sid), getAppSessionId(sid), regId, Settings.Secure.getString(
                ContextService.getInstance().getContentResolver(),
                Settings.Secure.ANDROID_ID) + "uk.co.garnolia.garnolia.oem.oem250011566"),
            this);
      }

      @Override
      public void onSuccessfulResponse(LoginResponseBody loginResponseBody, Response response)
          throws ContextService.ServiceMissingException {
        // For example, a response with data [] stores regId. A response with any data element
        // skips the store and posts the event anyway.
        if (loginResponseBody.getData().size() == 0) {
          GCMUtils.storeRegistrationId(ContextService.getInstance(), regId);
        }
        EventBus.getDefault().post(new GCMRegistrationCompleteEvent());
      }
    };
    callback.setAnalyticsName("/api/ApiSetGcmToken");
    callback.setLogging("setGcmToken()");
    ContextService.getServerQueryHandler().post(callback);
  }

  /**
   * Posted after every parsed response from the token request, whether or not the id was stored
   * locally.
   */
  public static class GCMRegistrationCompleteEvent {
  }

  public static class GCMRegistrationFailureEvent extends ErrorEvent {
  }
}
