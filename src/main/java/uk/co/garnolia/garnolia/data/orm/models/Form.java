/*
 * Form is a stored form whose widgets come from nested JSON content. createOrUpdate writes the
 * form row, hands itself to each widget's save, then drops the JSON data and reloads. getWidgets
 * reads the stored widgets through a lazy foreign collection and caches them in a list held only
 * in memory.
 */
package uk.co.garnolia.garnolia.data.orm.models;

import android.support.annotation.WorkerThread;

import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import lombok.AccessLevel;
import lombok.Data;
import lombok.Getter;
import uk.co.garnolia.garnolia.service.ContextService;

@DatabaseTable
@Data
public class Form {
    @SerializedName("_id")
    @DatabaseField(id = true)
    private String id;

    @DatabaseField
    private String name;

    @DatabaseField
    private boolean completed;

    /**
     * JSON-only sections, each carrying a widget list. It is set to null after a save, so it is
     * walked once per fetched copy.
     */
    @SerializedName("content")
    private List<FormContent> remoteContent;

    @Getter(AccessLevel.NONE)
    @ForeignCollectionField(eager = false)
    private ForeignCollection<FormContentWidget> localWidgets;

    @DatabaseField
    private String feedId;

    @WorkerThread
    public void createOrUpdate() throws SQLException, ContextService.ServiceMissingException {
        Dao<Form, String> dao = ContextService.getFormsDao();
        dao.createOrUpdate(this);
        if(remoteContent != null) {
            for(FormContent content : remoteContent) {
                if(content.getRemoteWidgets() != null) {
                    for(FormContentWidget widget : content.getRemoteWidgets()) {
                        widget.createOrUpdate(this);
                    }
                }
            }
            remoteContent = null;
            widgetList = null;
            dao.refresh(this);
        }
    }

    @Getter(AccessLevel.NONE)
    private List<FormContentWidget> widgetList;

    /**
     * Built on first call by iterating the lazy collection, calling getOptions on each widget and
     * ignoring the value it returns. Later calls return the same list until a save with remote
     * content clears it.
     */
    public List<FormContentWidget> getWidgets() {
        if(widgetList == null) {
            widgetList = new ArrayList<>();
            for(FormContentWidget widget : localWidgets) {
                widgetList.add(widget);
                widget.getOptions();
            }
        }
        return widgetList;
    }
}
