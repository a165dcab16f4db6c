/*
 * ORMLite table holding an int archived value per feed item, keyed by a caller-supplied string id,
 * so one row per item.
 */
package uk.co.garnolia.garnolia.data.orm.models;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@DatabaseTable
@Data
@NoArgsConstructor
@AllArgsConstructor
public class PendingArchivedFeedItem {

    @DatabaseField(id = true)
    private String id;

    @DatabaseField
    private int archived;

}
