/*
 * Tracks the quantity to display for one product, child, option and price combination while
 * changes to it are queued and applied. Three static maps, keyed by that combination and shared by
 * every instance, hold the last confirmed basket quantity, changes queued but not yet started, and
 * changes in progress. Their sum is the displayed value. queueModifier records a request and posts
 * this instance to the shared basket update handler, run moves the queued change into progress,
 * and the success or error callbacks settle it and report the new value to the subclass through
 * the handler given at construction.
 */
package uk.co.garnolia.garnolia.ui.payments.common.view;

import android.content.Context;
import android.os.Handler;

import java.util.HashMap;
import java.util.List;

import uk.co.garnolia.garnolia.data.orm.models.payments.BasketItem;
import uk.co.garnolia.garnolia.data.orm.models.payments.Product;
import uk.co.garnolia.garnolia.service.ContextService;

public abstract class BasketQueueRequest implements Runnable {

    private final Handler mQueueHandler;
    private Handler mHandler;

    private String mChildId;
    private String mOptionId;
    private float  mPricePerItem;

    private String mKey;
    private String mProductId;

    /**
     * Keyed by getKey's string, so any two requests for the same combination share these counts.
     */
    private static final HashMap<String, Integer> sQuantityInBasket = new HashMap<>();
    private static final HashMap<String, Integer> sQueuedModifier = new HashMap<>();
    private static final HashMap<String, Integer> sInProgressModifier = new HashMap<>();

    private static int getQuantityInBasket(String key) {
        return !sQuantityInBasket.containsKey(key) ? 0 : sQuantityInBasket.get(key);
    }

    private static int getQueuedModifier(String key) {
        return sQueuedModifier.containsKey(key) ? sQueuedModifier.get(key) : 0;
    }

    private static int getInProgressModifier(String key) {
        return sInProgressModifier.containsKey(key) ? sInProgressModifier.get(key) : 0;
    }

    public static void setQueuedModifier(String key, int value) {
        sQueuedModifier.put(key, value);
    }

    /**
     * For example, 2 confirmed, 1 in progress and 2 queued gives a display value of 5.
     */
    public int getDisplayValue() {
        return getQuantityInBasket(mKey) + getQueuedModifier(mKey) + getInProgressModifier(mKey);
    }

    /**
     * Shared setup. The public constructors recompute mKey once the product id is known.
     */
    private BasketQueueRequest(Context context, Handler handler, String childId, String optionId, float pricePerItem) {
        mHandler = handler;
        mChildId = childId;
        mOptionId = optionId;
        mPricePerItem = pricePerItem;
        mKey = getKey();
        mQueueHandler = ContextService.getBasketUpdateHandler();
    }

    public String getKey() {
        return mProductId+":"+mChildId+":"+mOptionId+":"+mPricePerItem;
    }

    public BasketQueueRequest(Context context, Handler handler, Product product, String childId, String optionId, float pricePerItem) {
        this(context, handler, childId, optionId, pricePerItem);
        if (product != null) {
            mProductId = product.getId();
        }
        mKey = getKey();
    }

    public BasketQueueRequest(Context context, Handler handler, String productId, String basketId,
                              String childId, String optionId, float pricePerItem) {
        this(context, handler, childId, optionId, pricePerItem);
        mProductId = productId;
        mKey = getKey();
    }

    public void queueModifier(int requestedTotalQuantity) {
        synchronized (mQueueHandler) {
            // Only the difference from what is shown is queued. With 2 shown, asking for 5 adds 3
            // to whatever is already queued, so rapid taps fold into one pending change.
            int modifier = requestedTotalQuantity - getDisplayValue();
            int queued = getQueuedModifier(mKey);
            setQueuedModifier(mKey, modifier + queued);
            // Every pending callback on the shared handler is cleared before posting, so only this
            // latest run is left waiting.
            mQueueHandler.removeCallbacksAndMessages(null);
            mQueueHandler.post(this);
        }
        // Runs outside the lock on the caller's thread, unlike results, which go through mHandler.
        onDisplayQuantityChanged(getDisplayValue());
    }

    @Override
    public void run() {
        synchronized (mQueueHandler) {
            // The whole queued change moves into progress, so a later queueModifier for the same
            // key starts again from a zero queue.
            int queued = getQueuedModifier(mKey);
            sInProgressModifier.put(mKey, queued);
            setQueuedModifier(mKey, 0);
        }
    }

    /**
     * Drops the in-progress change and takes the quantity from the first returned item, or 0 when
     * the list is null. A non-null list must hold at least one item.
     */
    public void onBasketItemAddedSuccess(List<BasketItem> basketItems) {
        synchronized (mQueueHandler) {
            sInProgressModifier.remove(mKey);
        }
        if (basketItems == null) {
            sQuantityInBasket.put(mKey, 0);
        } else {
            sQuantityInBasket.put(mKey, basketItems.get(0).getQuantityInCart());
        }
        onResult();
    }

    /**
     * Discards both the queued and the in-progress change, so the display falls back to the last
     * confirmed quantity.
     */
    public void onBasketItemError(String tag) {
        synchronized (mQueueHandler) {
            setQueuedModifier(mKey, 0);
            sInProgressModifier.remove(mKey);
        }
        mQueueHandler.removeCallbacksAndMessages(null);
        onResult();
    }

    private void onResult() {
        // Posting to the constructor's handler means the subclass hears about results on that
        // handler's thread.
        mHandler.post(new Runnable(){
            @Override
            public void run() {
                onDisplayQuantityChanged(getDisplayValue());
            }
        });
    }

    private void onDisplayQuantityChanged(int quantity) {
        // isInProgress is true while a change for the current key is between run and its success
        // or error callback.
        boolean isInProgress = sInProgressModifier.containsKey(mKey);
        onDisplayQuantityChanged(quantity, isInProgress);
    }

    protected abstract void onDisplayQuantityChanged(int quantity, boolean isInProgress);

    /**
     * Changing the child, option or price switches to another key, and the display is recomputed
     * from that key's shared counts.
     */
    public void setSelectedChildId(String selectedChildId) {
        mChildId = selectedChildId;
        mKey = getKey();
        onDisplayQuantityChanged(getDisplayValue());
    }

    public void setSelectedOptionId(String selectedOptionId) {
        mOptionId = selectedOptionId;
        mKey = getKey();
        onDisplayQuantityChanged(getDisplayValue());
    }

    public void setPricePerItem(float pricePerItem) {
        mPricePerItem = pricePerItem;
        mKey = getKey();
        onDisplayQuantityChanged(getDisplayValue());
    }
}
