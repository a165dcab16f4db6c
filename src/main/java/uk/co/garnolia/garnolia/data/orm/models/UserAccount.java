/*
 * Holds the parent's account as one ORMLite row that can also travel between Android components as
 * a Parcelable. update merges credentials from the stored row before writing, and queryForUser
 * reads the row back. The parcel carries the password, which the database never sees, but not the
 * apps list. writeToParcel and the Parcel constructor must list the same fields in the same order.
 */
package uk.co.garnolia.garnolia.data.orm.models;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.WorkerThread;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;
import java.util.List;

import lombok.Data;
import lombok.NoArgsConstructor;
import uk.co.garnolia.garnolia.service.ContextService;

/**
 * The logged in parent's account. The password is not sent by the server: it is set locally after login, and never stored.
 */
@Data
@NoArgsConstructor
@DatabaseTable
public class UserAccount implements Parcelable {

    /**
     * A plain, non-generated primary key, so update finds the stored copy of the same account by
     * this id.
     */
    @DatabaseField(id = true)
    private int id;
    @DatabaseField
    private String uuid;
    @DatabaseField
    private String appSessionKey;
    /**
     * This has no DatabaseField, so it lives only in memory and in parcels.
     */
    private String password;
    @DatabaseField
    private String email;
    @DatabaseField
    private String title;
    @DatabaseField
    private String firstName;
    @DatabaseField
    private String lastName;
    @DatabaseField
    private String mob;
    @DatabaseField
    private String tel;
    @DatabaseField
    private String address1;
    @DatabaseField
    private String address2;
    @DatabaseField
    private String address3;
    @DatabaseField
    private String address4;
    @DatabaseField
    private String address5;
    @DatabaseField
    private String address6;
    @DatabaseField
    private String postCode;
    @DatabaseField
    private String gender;
    @DatabaseField
    private String dob;

    /**
     * This is neither a column nor written to the parcel, so it is lost both on storing and on
     * parcelling.
     */
    private List<PMApp> apps;

    /**
     * Stores this account, keeping the uuid and session key already stored for it when this copy lacks them
     * (a profile fetched from the server has none of them).
     */
    @WorkerThread
    public void update() throws ContextService.ServiceMissingException, SQLException {
        // Look the stored row up first so its credentials can fill any gaps before this copy
        // overwrites the row.
        Dao<UserAccount, Integer> dao = ContextService.getUserAccountDao();
        UserAccount stored = dao.queryForId(id);

        if (stored != null) {
            // Only null values are filled in. For example, a profile with uuid null and id 7 takes
            // the uuid already stored under id 7. An empty string counts as a value and is kept.
            if (uuid == null) uuid = stored.uuid;
            if (appSessionKey == null) appSessionKey = stored.appSessionKey;
        }
        // With no stored row, this inserts the account as it is, including null credentials.
        dao.createOrUpdate(this);
    }

    /**
     * @return the stored account, or null if there is none.
     */
    @WorkerThread
    public static UserAccount queryForUser() throws ContextService.ServiceMissingException, SQLException {
        // The query sets no ordering or filter, so it simply returns the first row found, which
        // suits a table meant to hold one account.
        return ContextService.getUserAccountDao().queryBuilder().queryForFirst();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The field order here must match the reads in the Parcel constructor exactly, because a
     * Parcel has no field names. Adding a field means adding it at the same position in both
     * places.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.id);
        dest.writeString(this.uuid);
        dest.writeString(this.appSessionKey);
        dest.writeString(this.password);
        dest.writeString(this.email);
        dest.writeString(this.title);
        dest.writeString(this.firstName);
        dest.writeString(this.lastName);
        dest.writeString(this.mob);
        dest.writeString(this.tel);
        dest.writeString(this.address1);
        dest.writeString(this.address2);
        dest.writeString(this.address3);
        dest.writeString(this.address4);
        dest.writeString(this.address5);
        dest.writeString(this.address6);
        dest.writeString(this.postCode);
        dest.writeString(this.gender);
        dest.writeString(this.dob);
    }

    /**
     * Reads the fields back in the order writeToParcel wrote them. apps stays null on the new
     * object.
     */
    protected UserAccount(Parcel in) {
        this.id = in.readInt();
        this.uuid = in.readString();
        this.appSessionKey = in.readString();
        this.password = in.readString();
        this.email = in.readString();
        this.title = in.readString();
        this.firstName = in.readString();
        this.lastName = in.readString();
        this.mob = in.readString();
        this.tel = in.readString();
        this.address1 = in.readString();
        this.address2 = in.readString();
        this.address3 = in.readString();
        this.address4 = in.readString();
        this.address5 = in.readString();
        this.address6 = in.readString();
        this.postCode = in.readString();
        this.gender = in.readString();
        this.dob = in.readString();
    }

    /**
     * The creator Android uses to rebuild accounts from a parcel. Its arrays are created with null
     * elements.
     */
    public static final Parcelable.Creator<UserAccount> CREATOR = new Parcelable.Creator<UserAccount>() {
        public UserAccount createFromParcel(Parcel source) {
            return new UserAccount(source);
        }

        public UserAccount[] newArray(int size) {
            return new UserAccount[size];
        }
    };
}
