/*
 * Holds a product's balance reminder settings as an ORMLite row and as an Android Parcelable, so
 * the same object can be stored or passed between components. The selectable options sit inside
 * the row as one serialized column, while the product link is a foreign key that ORMLite fills
 * when the row is read. Saving goes through a shared DAO from ContextService.
 */
package uk.co.garnolia.garnolia.data.orm.models.payments;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.WorkerThread;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.sql.SQLException;
import java.util.Arrays;

import lombok.Data;
import uk.co.garnolia.garnolia.service.ContextService;

@DatabaseTable
@Data
public class BalanceFrequency implements Parcelable {

    String sid;

    public static final String foreignId = "product_id";

    /**
     * Stored as the product_id column and loaded by ORMLite on read; being transient keeps it out
     * of Lombok's equals and hashCode, and it is not written to the parcel.
     */
    @DatabaseField(columnName = foreignId, foreign = true, foreignAutoRefresh = true)
    private transient Product product;

    /**
     * Stays zero until ORMLite assigns a value on the first insert.
     */
    @DatabaseField(generatedId = true)
    private int id;

    @DatabaseField
    int frequency;

    @DatabaseField
    float organisationMinimumBalance;

    @DatabaseField
    float minimumBalance;

    /**
     * Stored as one serialized blob column, which is why BalanceFrequencyItem implements
     * Serializable.
     */
    @DatabaseField(dataType = DataType.SERIALIZABLE)
    BalanceFrequencyItem[] frequencyOptions;

    public BalanceFrequency(){}

    /**
     * Copies id and the three stored values; sid and product stay null, and the options array is
     * the source's own instance, so changes to its items show in both objects.
     */
    public BalanceFrequency(BalanceFrequency copy) {
        this.id = copy.getId();
        this.frequency = copy.getFrequency();
        this.organisationMinimumBalance = copy.getOrganisationMinimumBalance();
        this.minimumBalance = copy.getMinimumBalance();
        this.frequencyOptions = copy.getFrequencyOptions();
    }

    /**
     * Inserts or updates on the calling thread; a missing service or SQL error is only printed, so
     * callers cannot tell whether the save happened.
     */
    @WorkerThread
    public void createOrUpdate(){
        try {
            ContextService.getBalanceReminderFrequencyDao().createOrUpdate(this);
        } catch (ContextService.ServiceMissingException | SQLException e) {
            e.printStackTrace();
        }
    }


    /**
     * Reads fields in exactly the order writeToParcel writes them; changing one side without the
     * other misaligns every later value.
     */
    protected BalanceFrequency(Parcel in) {
        this.sid = in.readString();
        this.id = in.readInt();
        this.frequency = in.readInt();
        this.organisationMinimumBalance = in.readFloat();
        this.minimumBalance = in.readFloat();
        this.frequencyOptions = in.createTypedArray(BalanceFrequencyItem.CREATOR);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.sid);
        dest.writeInt(this.id);
        dest.writeInt(this.frequency);
        dest.writeFloat(this.organisationMinimumBalance);
        dest.writeFloat(this.minimumBalance);
        dest.writeTypedArray(this.frequencyOptions, flags);
    }

    public static final Parcelable.Creator<BalanceFrequency> CREATOR = new Parcelable.Creator<BalanceFrequency>() {
        @Override
        public BalanceFrequency createFromParcel(Parcel source) {
            return new BalanceFrequency(source);
        }

        @Override
        public BalanceFrequency[] newArray(int size) {
            return new BalanceFrequency[size];
        }
    };

    /**
     * One selectable option, carried both in the parcel and inside the serialized frequencyOptions
     * column.
     */
    @Data
    public static class BalanceFrequencyItem implements Parcelable, Serializable {

        int id;
        String name;

        protected BalanceFrequencyItem(Parcel in) {
            this.id = in.readInt();
            this.name = in.readString();
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeInt(this.id);
            dest.writeString(this.name);
        }

        public static final Creator<BalanceFrequencyItem> CREATOR = new Creator<BalanceFrequencyItem>() {
            @Override
            public BalanceFrequencyItem createFromParcel(Parcel source) {
                return new BalanceFrequencyItem(source);
            }

            @Override
            public BalanceFrequencyItem[] newArray(int size) {
                return new BalanceFrequencyItem[size];
            }
        };
    }
}
