/*
 * Builds a two-part archive-feed-item request. The constructor writes the caller's uuid and
 * session key into a Head, whose other fields keep fixed defaults, and writes the item id and
 * archived value into a Body. Head and Body are inner classes created with the outer instance, so
 * each request owns its own pair and no state is shared between requests. A separate item class
 * holds the same two body values and adds hand-written value equality.
 */
package uk.co.garnolia.garnolia.data.api.bodys.request;

import lombok.Data;
import lombok.Getter;

public class ArchiveFeedItemRequestBody {
    private Head head = new Head();
    private Body body = new Body();

    /**
     * No argument is checked, so a null uuid, session key or item id replaces the empty-string
     * default exactly as passed.
     */
    public ArchiveFeedItemRequestBody(String uuid, String appSessionKey, String itemId, int archived) {
        head.setUuid(uuid);
        head.setAppSessionKey(appSessionKey);
        body.setItemId(itemId);
        body.setArchived(archived);
    }

    /**
     * Two instances are equal when itemId (null-aware) and archived both match. canEqual lets a
     * subclass refuse equality, so a.equals(b) and b.equals(a) stay in agreement.
     */
    public class ArchiveFeedItemRequestBodyItem {

        @Getter private String itemId = "";
        @Getter private int archived;

        protected boolean canEqual(Object other) {
            return other instanceof ArchiveFeedItemRequestBodyItem;
        }

        @Override
        public boolean equals(Object o) {
            boolean equal;
            if (o == this) {
                equal = true;
            } else if (!(o instanceof ArchiveFeedItemRequestBodyItem)) {
                equal = false;
            } else {
                ArchiveFeedItemRequestBodyItem other = (ArchiveFeedItemRequestBodyItem) o;
                if (!other.canEqual(this)) {
                    equal = false;
                } else {
                    String this$itemId = getItemId();
                    String other$itemId = other.getItemId();
                    // A null itemId equals only another null itemId; otherwise String.equals
                    // decides.
                    equal = !(this$itemId == null ? other$itemId != null : !this$itemId.equals(other$itemId));
                    if (equal) {
                        if (getArchived() != other.getArchived()) equal = false;
                    }
                }
            }
            return equal;
        }

        @Override
        public int hashCode() {
            int result = 1;
            String $itemId = getItemId();
            // Each field is folded in with the multiplier 59, and 43 is used for a null itemId.
            // For itemId "" (hash 0) and archived 1, the result is (1*59+0)*59+1 = 3482.
            result = result * 59 + (($itemId == null) ? 43 : $itemId.hashCode());
            result = result * 59 + getArchived();
            return result;
        }

        public void setArchived(int archived) {
            this.archived = archived;
        }

        public void setItemId(String itemId) {
            this.itemId = itemId;
        }

        @Override
        public String toString() {
            return "ArchiveFeedItemRequestBody.ArchiveFeedItemRequestBodyItem(itemId=" + getItemId() + ", archived=" + getArchived() + ")";
        }
    }

    @Data
    private class Head {
        @Getter private String appSessionKey = "";
        /**
         * These defaults are fixed. Only uuid and appSessionKey are set by the outer constructor.
         */
        @Getter private String appType = "feed";
        @Getter private String command = "ArchiveFeedItem";
        @Getter private String output = "json";
        @Getter private String uuid = "";
        @Getter private String device = "android-1-250011566";

        public void setAppSessionKey(String appSessionKey) {
            this.appSessionKey = appSessionKey;
        }

        public void setAppType(String appType) {
            this.appType = appType;
        }

        public void setCommand(String command) {
            this.command = command;
        }

        public void setDevice(String device) {
            this.device = device;
        }

        public void setOutput(String output) {
            this.output = output;
        }

        public void setUuid(String uuid) {
            this.uuid = uuid;
        }
    }

    @Data
    private class Body {
        @Getter private String itemId = "";
        @Getter private int archived;

        public void setArchived(int archived) {
            this.archived = archived;
        }

        public void setItemId(String itemId) {
            this.itemId = itemId;
        }
    }
}
