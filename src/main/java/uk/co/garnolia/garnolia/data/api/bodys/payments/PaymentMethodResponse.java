/*
 * Holds one payment-method option: an id, whether it is available, and a reason. Lombok supplies
 * the accessors, and Parcelable lets it travel in an Intent or Bundle.
 */
package uk.co.garnolia.garnolia.data.api.bodys.payments;

import android.os.Parcel;
import android.os.Parcelable;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class PaymentMethodResponse implements Parcelable {
    private String id;
    private boolean available;
    private String reason;

    /**
     * Reads the fields in the exact order writeToParcel writes them (id, available byte, reason);
     * changing one order without the other mixes the values up.
     */
    protected PaymentMethodResponse(Parcel in) {
        id = in.readString();
        available = in.readByte() != 0;
        reason = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeByte((byte) (available ? 1 : 0));
        dest.writeString(reason);
    }

    public static final Creator<PaymentMethodResponse> CREATOR = new Creator<PaymentMethodResponse>() {
        @Override
        public PaymentMethodResponse createFromParcel(Parcel in) {
            return new PaymentMethodResponse(in);
        }

        @Override
        public PaymentMethodResponse[] newArray(int size) {
            return new PaymentMethodResponse[size];
        }
    };
}
