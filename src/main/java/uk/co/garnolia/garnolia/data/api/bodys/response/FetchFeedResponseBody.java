/*
 * Holds FeedData entries, each with an optional Motd, Feed array and success flag, read through
 * getMotd and getFeed.
 */
package uk.co.garnolia.garnolia.data.api.bodys.response;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;
import uk.co.garnolia.garnolia.data.orm.models.Feed;
import uk.co.garnolia.garnolia.data.orm.models.Motd;

@Data
public class FetchFeedResponseBody extends AbstractResponseStandardApi {
    private List<FeedData> data;


    /**
     * Only the first entry's Motd is read; null or empty data returns null.
     */
    public Motd getMotd() {
        return data != null && data.size() > 0 ? data.get(0).getMotd() : null;
    }

    public List<Feed> getFeed() {
        List<Feed> feed = new ArrayList<>();
        if (data != null) {
            for (FeedData feedData : data) {
                // Entries whose feed array is null are skipped, so a missing array adds nothing.
                if (feedData.getFeed() == null) continue;
                for (Feed feedModel : feedData.getFeed()) {
                    feed.add(feedModel);
                }
            }
        }

        return feed;
    }

    @Data
    public static class FeedData {
        private Motd motd;
        private Feed[] feed;
        private boolean success;
    }
}
