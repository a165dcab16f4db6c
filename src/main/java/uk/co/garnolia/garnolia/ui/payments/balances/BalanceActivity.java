package uk.co.garnolia.garnolia.ui.payments.balances;

import uk.co.garnolia.garnolia.ui.common.activity.CommonActivityParent;

/**
 * The balance of a balance product (category 19), which the payments lists open instead of the basket,
 * with the product in its extras.
 */
public class BalanceActivity extends CommonActivityParent {
}
