/*
 * FormContent is a JSON-only section of a form, whose "widgets" list Form.createOrUpdate iterates.
 */
package uk.co.garnolia.garnolia.data.orm.models;

import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.table.DatabaseTable;

import java.util.List;

import lombok.Data;

@DatabaseTable
@Data
public class FormContent {
    @SerializedName("widgets")
    private List<FormContentWidget> remoteWidgets;
}
