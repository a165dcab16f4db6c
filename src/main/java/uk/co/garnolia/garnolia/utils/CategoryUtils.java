package uk.co.garnolia.garnolia.utils;

import android.content.Context;

/**
 * The feed categories: 1 email, 2 SMS, 3 forms, 4 events, 5 parents' evening, 6 absences, 7 starred, 8 deleted.
 */
public class CategoryUtils {
    /**
     * Indexed by category minus one, in the order of the class comment. It is parallel to
     * SERVER_FILTERS.
     */
    private static final String[] CATEGORY_NAMES = {
            "Email", "SMS", "Forms", "Events", "Parents' evening", "Absences", "Starred", "Deleted"
    };

    // Feed types sent to and received from the server, as Feed.createOrUpdate maps them to 1-5
    private static final String[] SERVER_FILTERS = {
            "organisations-email", "organisations-sms", "organisations-form", "organisations-event",
            "organisations-parents-evening", null, "starred", "archived"
    };

    /**
     * The context is not used, because the names are fixed English strings.
     */
    public static String getCategoryName(Context context, int category) {
        return getCategoryName(category);
    }

    public static String getCategoryName(int category) {
        // Out-of-range values, including the 0 from getCategoryFromContentId, give an empty name.
        if (category < 1 || category > CATEGORY_NAMES.length) {
            return "";
        }
        return CATEGORY_NAMES[category - 1];
    }

    /** @return the feed filter the server expects for the category, or null if it has none */
    public static String getServerFilter(int category) {
        if (category < 1 || category > SERVER_FILTERS.length) {
            return null;
        }
        return SERVER_FILTERS[category - 1];
    }

    /**
     * A feed (content) id carries its feed type, e.g. "organisations-form_101".
     * @return the category 1-5 of that type, or 0 if it is unknown
     */
    public static int getCategoryFromContentId(String contentId) {
        if (contentId != null) {
            // Only 1-5 are checked, because entry 6 is null and contains(null) would throw. The
            // first match wins.
            for (int category = 1; category <= 5; category++) {
                if (contentId.contains(SERVER_FILTERS[category - 1])) {
                    return category;
                }
            }
        }
        return 0;
    }
}
