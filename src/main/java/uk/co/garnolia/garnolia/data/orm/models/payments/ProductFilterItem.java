package uk.co.garnolia.garnolia.data.orm.models.payments;

import lombok.Data;
import lombok.Setter;
import lombok.ToString;

/**
 * Holds one title and value pair that ProductFilter flattens into arrays.
 */
@Setter
@ToString
@Data
public class ProductFilterItem {
    String title;
    String value;
}
