/*
 * Maps integer payment category codes to display labels and drawable icons. Each code is also the
 * index of its label, so getName(code) returns the label at that position. INVALID, codes with no
 * constant and unknown codes all resolve to an "Other" label. getImageResource picks an icon
 * through a chain of comparisons and falls back to the label icon.
 */
package uk.co.garnolia.garnolia.ui.payments.common.utils;

import uk.co.garnolia.garnolia.R;

public class PaymentCategories
{
    /**
     * INVALID is 0 and indexes the first label, "Other".
     */
    public  static final int INVALID              = 0;

    /**
     * Codes 1 to 17 follow the same order as the labels at positions 1 to 17. For example,
     * CLOTHING is 5 and sLABELS[5] is "Clothing".
     */
    public  static final int TICKETS              = 1;
    public  static final int TRIP                 = 2;
    public  static final int BOOKS                = 3;
    public  static final int CDDVDS               = 4;
    public  static final int CLOTHING             = 5;
    public  static final int COMPUTER_EQUIPMENT   = 6;
    public  static final int FEES                 = 7;
    public  static final int DONATIONS            = 8;
    public  static final int EQUIPMENT_HIRE       = 9;
    public  static final int EXAM_FEES            = 10;
    public  static final int STUDY_REVISION_GUIDE = 11;
    public  static final int SCHOOL_MEALS         = 12;
    public  static final int SPORTS_EQUIPMENT     = 13;
    public  static final int STAFF_PAYMENTS       = 14;
    public  static final int STATIONARY           = 15;
    public  static final int SUBSCRIPTIONS        = 16;
    public  static final int UNIFORM              = 17;

    /**
     * Code 18 has no constant, and its label slot holds "Other". So getName(18) returns "Other",
     * BALANCE at 19 reads "Balances" and OTHER at 20 reads "Other".
     */
    public  static final int BALANCE              = 19;//ToDo Check these
    public  static final int OTHER                = 20;

    /**
     * Array position equals category code, so an entry can only be added, removed or moved
     * together with the matching constant. The 21 entries cover codes 0 to 20.
     */
    private static final String[] sLABELS = new String[]{   "Other",
                                                            "Tickets",
                                                            "Trips",
                                                            "Books",
                                                            "CD / DVD's",
                                                            "Clothing",
                                                            "Computer Equipment",
                                                            "Fees",
                                                            "Donation",
                                                            "Equipment Hire",
                                                            "Exam Fees",
                                                            "Study/Revision Guides",
                                                            "School Meals",
                                                            "Sports Equipment",
                                                            "Staff Payments",
                                                            "Stationary",
                                                            "Subscriptions",
                                                            "Uniform",
                                                            "Other",
                                                            "Balances",
                                                            "Other",
                                                        };

    /**
     * Returns 21, one past the highest code, which getName uses as its exclusive upper bound.
     */
    public static int getSize()
    {
        return sLABELS.length;
    }

    /**
     * Any index below 0 or above 20 returns the last entry, "Other". For example, getName(-1) and
     * getName(25) both give the same label as getName(OTHER).
     */
    public static String getName(int index)
    {
        if(index >= 0 && index < getSize())
        {
            return sLABELS[index];
        }
        else
        {
            return sLABELS[getSize()-1];// Out of range falls back to the last label
        }
    }

    /**
     * Returns a drawable resource id, and several categories share an icon. FEES and EXAM_FEES
     * both get the school icon, and EQUIPMENT_HIRE, SUBSCRIPTIONS and BALANCE all get the pound
     * icon.
     */
    public static int getImageResource(int categoryItem)
    {
        int imageResId;
        if(categoryItem == TICKETS)
        {
            imageResId = R.drawable.ic_grey_light_ticket_48dp;
        }
        else if(categoryItem == TRIP)
        {
            imageResId = R.drawable.ic_grey_light_bus_48dp;
        }
        else if(categoryItem == BOOKS)
        {
            imageResId = R.drawable.ic_grey_light_book_48dp;
        }
        else if(categoryItem == CDDVDS)
        {
            imageResId = R.drawable.ic_grey_light_play_48dp;
        }
        else if(categoryItem == CLOTHING)
        {
            imageResId = R.drawable.ic_grey_light_clothing_48dp;
        }
        else if(categoryItem == COMPUTER_EQUIPMENT)
        {
            imageResId = R.drawable.ic_grey_light_equipment_48dp;
        }
        else if(categoryItem == FEES)
        {
            imageResId = R.drawable.ic_grey_light_school_48dp;
        }
        else if(categoryItem == DONATIONS)
        {
            imageResId = R.drawable.ic_grey_light_gift_48dp;
        }
        else if(categoryItem == EQUIPMENT_HIRE)
        {
            imageResId = R.drawable.ic_grey_light_pound_48dp;
        }
        else if(categoryItem == EXAM_FEES)
        {
            imageResId = R.drawable.ic_grey_light_school_48dp;
        }
        else if(categoryItem == STUDY_REVISION_GUIDE)
        {
            imageResId = R.drawable.ic_grey_light_study_48dp;
        }
        else if(categoryItem == SCHOOL_MEALS)
        {
            imageResId = R.drawable.ic_grey_light_dining_48dp;
        }
        else if(categoryItem == SPORTS_EQUIPMENT)
        {
            imageResId = R.drawable.ic_grey_light_running_48dp;
        }
        else if(categoryItem == STAFF_PAYMENTS)
        {
            imageResId = R.drawable.ic_grey_light_people_48dp;
        }
        else if(categoryItem == STATIONARY)
        {
            imageResId = R.drawable.ic_grey_light_edit_48dp;
        }
        else if(categoryItem == SUBSCRIPTIONS)
        {
            imageResId = R.drawable.ic_grey_light_pound_48dp;
        }
        else if(categoryItem == UNIFORM)
        {
            imageResId = R.drawable.ic_grey_light_uniform_48dp;
        }
        else if(categoryItem == OTHER)
        {
            // OTHER gets the same icon as the final fallback, so INVALID, code 18 and unknown
            // values all show the same icon as OTHER.
            imageResId = R.drawable.ic_grey_light_label_48dp;
        }
        else if(categoryItem == BALANCE)
        {
            imageResId = R.drawable.ic_grey_light_pound_48dp;
        }
        else
        {
            /*
                Unknown categories get the default label icon
             */
            imageResId = R.drawable.ic_grey_light_label_48dp;
        }
        return imageResId;
    }
}
