/*
 * Callback that receives a picked date as day, month and year integers.
 */
package uk.co.garnolia.garnolia.ui.common.dialogs;

public interface OnDateSelectedListener {
    public void onDateSelected(int day, int month, int year);
}
