package uk.co.garnolia.garnolia.data.orm.models;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import lombok.Data;

/**
 * Unread item counts per feed category (the "unread" object of the feed overview). A single row, like {@link Motd}.
 */
@Data
@DatabaseTable
public class Badges {

    /**
     * The fixed id 0 keeps a single row: each save replaces it instead of adding a new one.
     */
    @DatabaseField(id=true)
    private int id = 0;
    @DatabaseField
    private int email;
    @DatabaseField
    private int sms;
    @DatabaseField
    private int forms;
    @DatabaseField
    private int events;
    @DatabaseField
    private int parentsEvening;
}
