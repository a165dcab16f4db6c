/*
 * Holds one form widget parsed from server JSON and saves it, with its options, through ORMLite.
 * createOrUpdate(Form) turns the server's type string into an int TYPE_ constant, because only the
 * int is a database column. It saves the widget row before its options, so each option can point
 * back to it through widget_id. Options come from two places: remoteOptions, filled by Gson from
 * "options", and localOptions, the lazy collection read back from the database, which getOptions
 * copies into a cached list.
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

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import uk.co.garnolia.garnolia.service.ContextService;
import uk.co.garnolia.garnolia.service.ContextService.ServiceMissingException;

@EqualsAndHashCode
@NoArgsConstructor
@Setter
@DatabaseTable
public class FormContentWidget
{
    /**
     * These int codes are stored in the typeInt column and compared during option validation;
     * getTypeInt returns -1 for any string outside the nine below.
     */
    public static final int TYPE_DISPLAY_HEADING          = 0;
    public static final int TYPE_DISPLAY_SUBHEADING       = 1;
    public static final int TYPE_DISPLAY_PARAGRAPH        = 2;
    public static final int TYPE_INPUT_RADIO_BOXES        = 3;
    public static final int TYPE_INPUT_CHECK_BOXES        = 4;
    public static final int TYPE_INPUT_SINGLE_LINE_TEXT   = 5;
    public static final int TYPE_INPUT_MULTI_LINE_TEXT    = 6;
    public static final int TYPE_INPUT_DATE               = 7;
    public static final int TYPE_INPUT_EMAIL_ADDRESS      = 8;

    /**
     * typeString is matched exactly, including case, against these strings.
     */
    private static final String WIDGET_DISPLAY_HEADING          = "display-heading";
    private static final String WIDGET_DISPLAY_SUBHEADING       = "display-sub-heading";
    private static final String WIDGET_DISPLAY_PARAGRAPH        = "display-paragraph";
    private static final String WIDGET_INPUT_RADIO_BOXES        = "input-radio-boxes";
    private static final String WIDGET_INPUT_CHECK_BOXES        = "input-check-boxes";
    private static final String WIDGET_INPUT_SINGLE_LINE_TEXT   = "input-single-line-text";
    private static final String WIDGET_INPUT_MULTI_LINE_TEXT    = "input-multi-line-text";
    private static final String WIDGET_INPUT_DATE               = "input-date";
    private static final String WIDGET_INPUT_EMAIL_ADDRESS      = "input-email-address";

    public static final String FORM_ID_FIELD_NAME = "form_id";

    @DatabaseField(id = true)
    @Getter
    @SerializedName("_id")
    private String                          id;

    /**
     * This field is not a database column, so only Gson sets it; a widget reloaded from the
     * database has it null, and only typeInt carries the type.
     */
    @Getter
    @SerializedName("type")
    private String                          typeString;

    @DatabaseField
    @Getter
    private int                             typeInt;

    @DatabaseField
    @Getter
    @Setter
    private String                          content;

    @DatabaseField
    @Getter
    @Setter
    private String                          desc;

    @DatabaseField
    @Getter
    @Setter
    private String                          title;

    /**
     * With foreignAutoRefresh, reading a widget also loads the whole Form, not just its id.
     */
    @DatabaseField(columnName = FORM_ID_FIELD_NAME, foreign = true, foreignAutoRefresh = true)
    @Getter
    @Setter
    private Form                            form;

    /**
     * Gson fills this field and it is never stored; createOrUpdate saves each entry and then sets
     * the field to null.
     */
    @Getter
    @Setter
    @SerializedName("options")
    private List<FormContentWidgetOption>   remoteOptions;

    /**
     * Because eager is false, ORMLite queries the option table by widget_id each time this
     * collection is iterated.
     */
    @Setter
    @ForeignCollectionField(eager = false)
    private ForeignCollection<FormContentWidgetOption> localOptions;

    /**
     * getOptions builds this cache and then returns it as is, so options saved later are not seen
     * unless the cache is reset through the setter.
     */
    @Setter
    private List<FormContentWidgetOption>   optionList;

    // Maps the server's widget type string to its TYPE_ constant, or -1 if unknown.
    private static int getTypeInt(String type)
    {
        if (type.equals(WIDGET_DISPLAY_HEADING))
            return TYPE_DISPLAY_HEADING;

        if (type.equals(WIDGET_DISPLAY_SUBHEADING))
            return TYPE_DISPLAY_SUBHEADING;

        if (type.equals(WIDGET_DISPLAY_PARAGRAPH))
            return TYPE_DISPLAY_PARAGRAPH;

        if (type.equals(WIDGET_INPUT_RADIO_BOXES))
            return TYPE_INPUT_RADIO_BOXES;

        if (type.equals(WIDGET_INPUT_CHECK_BOXES))
            return TYPE_INPUT_CHECK_BOXES;

        if (type.equals(WIDGET_INPUT_SINGLE_LINE_TEXT))
            return TYPE_INPUT_SINGLE_LINE_TEXT;

        if (type.equals(WIDGET_INPUT_MULTI_LINE_TEXT))
            return TYPE_INPUT_MULTI_LINE_TEXT;

        if (type.equals(WIDGET_INPUT_DATE))
            return TYPE_INPUT_DATE;

        if (type.equals(WIDGET_INPUT_EMAIL_ADDRESS))
            return TYPE_INPUT_EMAIL_ADDRESS;

        return -1;
    }

    /**
     * Copies localOptions into optionList on the first call only; later calls return that same
     * list without another query.
     */
    public List<FormContentWidgetOption>    getOptions()
    {
        if (optionList == null)
        {
            optionList = new ArrayList<>();

            for (FormContentWidgetOption option: localOptions)
                optionList.add(option);
        }

        return optionList;
    }

    public int getType()
    {
        return typeInt;
    }

    /**
     * The steps run in this order for a reason: attaching the form writes form_id, and the type is
     * resolved before the save because typeString is not stored. The widget row is saved before
     * its options, so each option can take this widget as its parent.
     */
    @WorkerThread
    public void createOrUpdate(final Form form) throws ServiceMissingException, SQLException
    {
        this.form = form;

        Dao<FormContentWidget, String> formContentWidgetsDao = ContextService.getFormContentWidgetsDao();

        typeInt = getTypeInt(typeString);

        formContentWidgetsDao.createOrUpdate(this);

        if (remoteOptions != null)
        {
            for (FormContentWidgetOption option: remoteOptions)
            {
                option.createOrUpdate(this);
            }

            // The remote list is cleared and the widget is re-read from the database, so later
            // reads use the stored rows and not the parsed JSON.
            remoteOptions = null;

            formContentWidgetsDao.refresh(this);
        }
    }

    @Override
    public String toString()
    {
        // Builds debug text that lists both option sources; either may be null, depending on
        // whether the object came from JSON or from the database.
        String toReturn = "id = " + id + "\n" +
                          "type = " + typeInt + "\n" +
                          "content = " + content + "\n" +
                          "desc = " + desc + "\n" +
                          "title = " + title + "\n";

        toReturn += "remoteOptions = " + "\n\n";

        if (remoteOptions == null)
        {
            toReturn += "null";
        }
        else
        {
            for (FormContentWidgetOption option: remoteOptions)
                toReturn += "option = " + option.toString() + "\n";
        }

        toReturn += "localOptions = "+ "\n\n";

        if (localOptions == null)
        {
            toReturn += "null";
        }
        else
        {
            for (FormContentWidgetOption option: localOptions)
                toReturn += "option = " + option.toString() + "\n";
        }

        return toReturn;
    }
}
