/*
 * Loads every stored notification setting on the database query handler from ContextService and
 * posts the whole list on the default EventBus inside a Lombok data event. If the query throws,
 * the error is logged and nothing is posted.
 */
package uk.co.garnolia.garnolia.interactors.local;

import de.greenrobot.event.EventBus;

import java.util.List;

import lombok.Data;
import uk.co.garnolia.garnolia.data.orm.models.NotificationSetting;
import uk.co.garnolia.garnolia.service.ContextService;
import uk.co.garnolia.garnolia.utils.Log;

public class LoginQueryInteractor {
    public static void queryForNotificationSettings() {
        ContextService.getsDatabaseQueryHandler().post(new Runnable() {
            @Override
            public void run() {
                try {
                    EventBus.getDefault().post(new QueryForNotificationSettingsEvent(ContextService.getNotificationSettingsDao().queryForAll()));
                } catch (Exception e) {
                    Log.e(e);
                }
            }
        });
    }

    @Data
    public static class QueryForNotificationSettingsEvent {
        /**
         * Holds the list exactly as queryForAll returned it, with no filter or order applied.
         */
        List<NotificationSetting> notificationSettings;

        public QueryForNotificationSettingsEvent(List<NotificationSetting> notificationSettings) {
            this.notificationSettings = notificationSettings;
        }
    }
}
