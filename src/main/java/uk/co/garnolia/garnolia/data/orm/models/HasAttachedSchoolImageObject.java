/*
 * Base class for records that show a school logo. createOrUpdate finds or creates the SchoolIcon
 * whose id is the logo URL returned by the subclass, and stores it in the schoolicon_id foreign
 * column.
 */
package uk.co.garnolia.garnolia.data.orm.models;

import android.graphics.Bitmap;
import android.support.annotation.WorkerThread;

import com.j256.ormlite.field.DatabaseField;

import java.sql.SQLException;

import uk.co.garnolia.garnolia.data.orm.models.payments.SchoolIcon;
import uk.co.garnolia.garnolia.service.ContextService;
import uk.co.garnolia.garnolia.service.ContextService.ServiceMissingException;

public abstract class HasAttachedSchoolImageObject
{
    @DatabaseField(columnName = "schoolicon_id", foreign = true, foreignAutoRefresh = true)
    private SchoolIcon schoolLogoObject;

    public Bitmap   getSchoolBitmap()
    {
        // Returns null when no icon is linked.
        return (schoolLogoObject != null) ? schoolLogoObject.getSmallBitmap() : null;
    }

    public abstract String  getLogoUrl();

    @WorkerThread
    public void createOrUpdate() throws SQLException, ServiceMissingException
    {
        // The URL serves as the icon's id. An icon already stored is refreshed from the server;
        // otherwise a new one is created and saved.
        if (getLogoUrl() != null)
        {
            schoolLogoObject = ContextService.getSchoolIconDao().queryForId(getLogoUrl());

            if (schoolLogoObject == null)
            {
                schoolLogoObject = new SchoolIcon(getLogoUrl());
                schoolLogoObject.createOrUpdate();
            }
            else
            {
                schoolLogoObject.updateFromServer();
            }
        }
    }
}
