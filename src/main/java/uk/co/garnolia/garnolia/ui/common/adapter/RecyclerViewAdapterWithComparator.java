/*
 * Keeps a RecyclerView adapter's item list in step with each new list. It works out removals,
 * insertions, moves and content changes and sends matching per-item notifications instead of one
 * full rebind. Items are matched with equals. hasChangedFrom decides whether a matched item's
 * content differs, and fillWithValuesFrom copies new content into the existing instance.
 * setBackingList times each diff. Once a diff takes longer than a second, every later call
 * replaces the list and does a single full refresh.
 */
package uk.co.garnolia.garnolia.ui.common.adapter;

import android.os.Handler;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import uk.co.garnolia.garnolia.utils.Log;

public abstract class RecyclerViewAdapterWithComparator<VH extends RecyclerView.ViewHolder, Comparable extends RecyclerViewAdapterWithComparator.ComparableClass> extends RecyclerView.Adapter<VH> {
    /**
     * Threshold in milliseconds, compared against wall-clock time measured with Date.
     */
    private static final long TIME_AT_WHICH_COMPARE_TAKES_TOO_LONG = 1000;
    /**
     * Each call on this synchronized wrapper is locked on its own; getItemCount reads its size
     * directly.
     */
    public final List<Comparable> mBackingList = Collections.synchronizedList(new ArrayList<>());
    /**
     * Only ever set to true here, so once tripped the adapter stays in replace-all mode for its
     * lifetime.
     */
    private boolean mCompareTakingTooLong = false;

    public void setBackingList(List<Comparable> comparables) {
        if (!mCompareTakingTooLong) {
            // Time the comparison
            long time = new Date().getTime();
            compareAndAssignBackingListWithNotifications(comparables);
            long timeTookForCompare = new Date().getTime() - time;
            if (timeTookForCompare > TIME_AT_WHICH_COMPARE_TAKES_TOO_LONG) {
                Log.e(RecyclerViewAdapterWithComparator.class.getSimpleName(), "compareAndAssignTookTooLong: " + timeTookForCompare);
                mCompareTakingTooLong = true;
            }
        } else {
            mBackingList.clear();
            mBackingList.addAll(comparables);
            notifyDataSetChangedSafe();
        }
    }

    protected boolean compareAndAssignBackingListWithNotifications(List<Comparable> newProductItems) {
        boolean notificationsSent = false;
        // An empty current list takes the new items in one go with a full refresh. If the new list
        // is also empty, nothing changes and the method returns false.
        if (mBackingList.size() == 0) {
            // It's an initial load
            if (newProductItems.size() != 0) {
                mBackingList.clear();
                mBackingList.addAll(newProductItems);
                notifyDataSetChangedSafe();
                notificationsSent = true;
            }
        } else {
            // Split out into steps:
            // 1. Work out which items have changed, and which have been added and removed
            final ArrayList<Comparable> changedItems = new ArrayList<>(), removedItems = new ArrayList<>(), addedItems = new ArrayList<>();
            // indexOf inside each loop makes the work grow with the product of the two list sizes,
            // which is what the timing in setBackingList measures.
            for (int i = 0; i < mBackingList.size(); i++) {
                Comparable existingWrapper = mBackingList.get(i);
                int indexOfMatch = newProductItems.indexOf(existingWrapper);
                if (indexOfMatch == -1) {
                    // The item has been removed
                    removedItems.add(existingWrapper);
                } else if (newProductItems.get(indexOfMatch).hasChangedFrom(existingWrapper)) {
                    // The new instance is recorded, and its values are later copied into the old
                    // instance, which stays in the list.
                    changedItems.add(newProductItems.get(indexOfMatch));
                }
            }
            for (Comparable newWrapper : newProductItems) {
                int indexOfMatch = mBackingList.indexOf(newWrapper);
                if (indexOfMatch == -1) {
                    // The item has been added
                    addedItems.add(newWrapper);
                }
            }
            // 2. Remove the removed items
            for (int i = 0; i < removedItems.size(); i++) {
                // Removals are applied one at a time, so each index reflects earlier removals.
                // Example: current [A,B,C], new [C]. A goes at 0, giving [B,C]; then B goes at 0,
                // giving [C].
                int indexOfRemoval = mBackingList.indexOf(removedItems.get(i));
                if (indexOfRemoval == -1) {
                    Log.e(getClass().getSimpleName(), "Item to be removed isn't in old list?");
                } else {
                    mBackingList.remove(indexOfRemoval);
                    // The list is now empty, so refresh everything
                    if (indexOfRemoval == 0 && mBackingList.size() == 0) {
                        notifyDataSetChanged();
                    } else {
                        notifyItemRemoved(indexOfRemoval);
                    }
                    notificationsSent = true;
                }
            }
            // 3. Insert the added items
            if (addedItems.size() > 0) {
                // Items are inserted in the order they appear in the new list. Example: current
                // [A,C], new [A,B,C,D]. B goes in at 1, giving [A,B,C], then D at 3, giving
                // [A,B,C,D].
                for (int i = 0; i < addedItems.size(); i++) {
                    int indexOfInsertion = newProductItems.indexOf(addedItems.get(i));
                    if (indexOfInsertion == -1) {
                        Log.e(getClass().getSimpleName(), "Item should be inserted but isn't in original list?");
                    } else {
                        mBackingList.add(indexOfInsertion, addedItems.get(i));
                        onItemInsertedAtIndex(indexOfInsertion);
                        notifyItemInserted(indexOfInsertion);
                        notificationsSent = true;
                    }
                }
            }
            // A size mismatch falls back to replacing everything. This happens, for example, when
            // the new list holds two equal items: current [A], new [A,A] yields no additions, so
            // the sizes are 1 and 2.
            if (mBackingList.size() != newProductItems.size()) {
                Log.e(RecyclerViewAdapterWithComparator.class.getSimpleName(), "Error in compare function. Current list " + mBackingList.size() + " New list " + newProductItems.size());
                mBackingList.clear();
                mBackingList.addAll(newProductItems);
                notifyDataSetChangedSafe();
                notificationsSent = true;
            } else {
                // 4. Check the lists are in the same order
                boolean itemsMoved = false;
                // Walks positions in order and pulls each expected item up from further down.
                // Example: current [B,A,C], new [A,B,C]. At 0, B differs from A, so A moves from 1
                // to 0, giving [A,B,C], and positions 1 and 2 then match.
                for (int i = 0; i < newProductItems.size(); i++) {
                    Comparable previouslySeenProduct = mBackingList.get(i);
                    Comparable freshProduct = newProductItems.get(i);
                    if (!previouslySeenProduct.equals(freshProduct)) {
                        itemsMoved = true;
                        int indexOfFreshProduct = mBackingList.indexOf(freshProduct);
                        Comparable previouslySeenFreshProduct = mBackingList.get(indexOfFreshProduct);
                        mBackingList.remove(indexOfFreshProduct);
                        mBackingList.add(i, previouslySeenFreshProduct);
                        notifyItemMoved(indexOfFreshProduct, i);
                    }
                }
                // 5. Make the changes
                if (changedItems.size() > 0) {
                    for (int i = 0; i < changedItems.size(); i++) {
                        // Changes are located after the moves, so the notified index is the item's
                        // final position.
                        int indexOfChange = mBackingList.indexOf(changedItems.get(i));
                        if (indexOfChange == -1) {
                            Log.e(getClass().getSimpleName(), "Item should be notified changed but isn't in original list?");
                        } else {
                            mBackingList.get(indexOfChange).fillWithValuesFrom(changedItems.get(i));
                            notifyItemChanged(indexOfChange);
                        }
                    }
                }
                // Content changes alone do not set the flag, so a call that only updates contents
                // returns false even though notifyItemChanged was sent.
                if (addedItems.size() > 0 || removedItems.size() > 0 || itemsMoved) {
                    notificationsSent = true;
                }
            }
        }
        return notificationsSent;
    }

    /**
     * Called after each insertion the diff makes, before notifyItemInserted. It is not called when
     * the whole list is replaced, and the default does nothing.
     */
    public void onItemInsertedAtIndex(int index) {

    }

    public void notifyDataSetChangedSafe() {
        // Runs notifyDataSetChanged on the main thread, directly if already there. Otherwise it is
        // posted, so the refresh happens after this call returns.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            notifyDataSetChanged();
        } else {
            Handler mainHandler = new Handler(Looper.getMainLooper());
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    notifyDataSetChanged();
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        return mBackingList.size();
    }

    /**
     * Base for list items: equality identifies the same item across lists, while these two methods
     * compare and copy its contents.
     */
    public static abstract class ComparableClass {
        public abstract boolean hasChangedFrom(Object previouslySeenItem);

        public abstract void fillWithValuesFrom(Object changedItem);
    }
}
