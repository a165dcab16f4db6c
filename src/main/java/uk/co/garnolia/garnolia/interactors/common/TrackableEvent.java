/*
 * Carries an optional tracking id with a chainable setter, and hands out generated ids from a
 * static counter.
 */
package uk.co.garnolia.garnolia.interactors.common;

public class TrackableEvent {
    String trackableId;
    public String getTrackableId() {
        return trackableId;
    }

    public TrackableEvent setTrackableId(String trackableId) {
        this.trackableId = trackableId;
        return this;
    }

    private static int mIncrementingCount = 0;
    /**
     * The shared counter is incremented before use, so the first call yields GENERATED__1 and the
     * second GENERATED__2.
     */
    public static String generateUniqueTrackableId() {
        mIncrementingCount++;
        return "GENERATED__" + mIncrementingCount;
    }
}
