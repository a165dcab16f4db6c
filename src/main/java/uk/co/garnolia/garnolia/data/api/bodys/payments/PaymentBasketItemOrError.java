/*
 * A basket item that may carry an error, parcelled as the base item's fields followed by the
 * serialized error. The error's message replaces the item's text form when set.
 */
package uk.co.garnolia.garnolia.data.api.bodys.payments;

import android.os.Parcel;
import android.os.Parcelable;

import lombok.Data;
import lombok.EqualsAndHashCode;
import uk.co.garnolia.garnolia.data.api.bodys.ErrorResponseBody;
import uk.co.garnolia.garnolia.data.orm.models.payments.BasketItem;

/**
 * With callSuper false, equals and hashCode compare only the error field, not the inherited item
 * fields.
 */
@Data
@EqualsAndHashCode(callSuper = false)
public class PaymentBasketItemOrError extends BasketItem {
    ErrorResponseBody error;

    protected PaymentBasketItemOrError(Parcel in) {
        super(in);
        // This must be read after super(in) because writeToParcel writes the base fields first;
        // changing either order corrupts unparcelling.
        error = (ErrorResponseBody) in.readSerializable();
    }

    public static final Parcelable.Creator<PaymentBasketItemOrError> CREATOR = new Parcelable.Creator<PaymentBasketItemOrError>() {
        @Override
        public PaymentBasketItemOrError createFromParcel(Parcel in) {
            return new PaymentBasketItemOrError(in);
        }

        @Override
        public PaymentBasketItemOrError[] newArray(int size) {
            return new PaymentBasketItemOrError[size];
        }
    };

    public String toString() {
        return error == null ? super.toString() : error.toString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        // This works because ErrorResponseBody and its nested details are both Serializable; a
        // null error is written and read back as null.
        dest.writeSerializable(error);
    }

    @Override
    public int describeContents() {
        // Zero means the parcel holds no special objects such as file descriptors.
        return 0;
    }
}
