/*
 * Stores one option of a form widget, such as a choice or an answer typed into a field, and checks
 * whether a required option has a usable value. Validation reads the parent widget's type, so
 * widget must be set, either by createOrUpdate or by the foreign auto-refresh on load. setValue
 * keeps the earlier non-null value and marks the option changed once the new value differs from
 * it.
 */
package uk.co.garnolia.garnolia.data.orm.models;

import android.support.annotation.WorkerThread;

import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.Data;
import lombok.NoArgsConstructor;
import uk.co.garnolia.garnolia.service.ContextService;
import uk.co.garnolia.garnolia.service.ContextService.ServiceMissingException;

@Data
@NoArgsConstructor
@DatabaseTable
public class FormContentWidgetOption
{
    public static final String WIDGET_ID_FIELD_NAME = "widget_id";
    @SerializedName("_id") @DatabaseField(id = true)                private String                      id;
                                   @DatabaseField                   private String                      type;
                                   @DatabaseField                   private String                      text;
                                   @DatabaseField                   private boolean                     selected;
                                   /**
                                    * This is stored as an int flag, and isRequired treats only 1
                                    * as required.
                                    */
                                   @DatabaseField                   private int                         required;
                                   @DatabaseField                   private String                      value;
    @DatabaseField(columnName = WIDGET_ID_FIELD_NAME, foreign = true, foreignAutoRefresh = true) private FormContentWidget widget;

                                   /**
                                    * Neither field is a database column, so both start fresh each
                                    * time the option is loaded.
                                    */
                                   private boolean                     changed;
                                   private String                      originalValue = null;

    public boolean isRequired()
    {
        return required == 1;
    }

    public boolean isValid()
    {
        boolean valid = true;

        // An option that is not required is always valid. A required one fails on null. An empty
        // string fails only for the email, date and two text types, so a required radio or check
        // box option passes with any non-null value.
        if (isRequired())
        {
            if (value == null)
            {
                valid = false;
            }
            else if (widget.getType() == FormContentWidget.TYPE_INPUT_EMAIL_ADDRESS)
            {
                if (value.equals("") || !isEmailValid(value))
                {
                    valid = false;
                }
            }
            else if (widget.getType() == FormContentWidget.TYPE_INPUT_DATE)
            {
                if (value.equals(""))
                    valid = false;
            }
            else if (widget.getType() == FormContentWidget.TYPE_INPUT_MULTI_LINE_TEXT)
            {
                if (value.equals(""))
                    valid = false;
            }
            else if (widget.getType() == FormContentWidget.TYPE_INPUT_SINGLE_LINE_TEXT)
            {
                if (value.equals(""))
                    valid = false;
            }
        }

        return valid;
    }

    private boolean isEmailValid(final String email)
    {
        boolean isValid = false;

        String expression = "^[\\w\\.-]+@([\\w\\-]+\\.)+[A-Z]{2,}$";
        CharSequence inputStr = email;

        Pattern pattern = Pattern.compile(expression, Pattern.CASE_INSENSITIVE);
        Matcher matcher = pattern.matcher(inputStr);
        if (matcher.matches())
        {
            isValid = true;
        }
        return isValid;
    }

    @WorkerThread
    public void createOrUpdate(final FormContentWidget formContentWidget) throws ServiceMissingException, SQLException
    {
        // The parent is set first so that the widget_id column holds this widget's id when the row
        // is saved.
        this.widget = formContentWidget;
        Dao<FormContentWidgetOption, String> formContentWidgetOptionsDao = ContextService
                .getFormContentWidgetOptionsDao();

        formContentWidgetOptionsDao.createOrUpdate(this);
    }

    public boolean isChanged() { return changed; }

    public String getOriginalValue() { return originalValue; }

    public void setValue(final String newValue)
    {
        // Trace: with value "a", setValue("b") keeps "a" as the original and sets changed. A later
        // setValue("a") leaves changed true, since nothing here resets it. Radio box options never
        // set changed.
        if (originalValue == null)
            originalValue = this.value;

        this.value = newValue;

        if ((originalValue != null) && (value != null) && !value.equals(originalValue) &&
                (widget.getType() != FormContentWidget.TYPE_INPUT_RADIO_BOXES))
            changed = true;
    }
}
