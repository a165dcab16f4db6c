/*
 * Carries entries that each hold a list of NotificationSetting models, with Lombok generating
 * accessors at both levels.
 */
package uk.co.garnolia.garnolia.data.api.bodys.response;

import java.util.List;

import lombok.Data;
import uk.co.garnolia.garnolia.data.orm.models.NotificationSetting;

/**
 * Class:       FetchNotificationSettingsResponseBody
 * Parent:      AbstractResponseStandardApi
 * Description: State notification settings response class
 */
@Data
public class FetchNotificationSettingsResponseBody extends AbstractResponseStandardApi {
    private List<FetchNotificationSettingsResponseBodyData> data;

    /**
     * The inner class is non-static, so each entry instance belongs to an enclosing response
     * object.
     */
    @Data
    public class FetchNotificationSettingsResponseBodyData {
        private List<NotificationSetting> settings;
    }
}
