/*
 * Gift-aid declaration details (name, address, postcode, UK tax status) set through a constructor
 * taking all four.
 */
package uk.co.garnolia.garnolia.data.api.bodys.payments;

import lombok.AllArgsConstructor;
import lombok.Data;

@Data
@AllArgsConstructor
public class GiftAid {
    protected String name;
    protected String address;
    protected String postcode;
    protected boolean hasUKTaxStatus;
}
