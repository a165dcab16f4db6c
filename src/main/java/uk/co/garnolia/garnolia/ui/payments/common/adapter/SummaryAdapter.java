/*
 * Backs a list of payment summary rows. setSummaryItems replaces the contents of the adapter's own
 * list, getCount reports its size, and getView inflates a row from the SummaryItem at that
 * position. Each row is filled with quantity, label, formatted price, two indicators and two
 * optional icons. Items are reached only by position: getItem returns null and getItemId returns
 * 0.
 */
package uk.co.garnolia.garnolia.ui.payments.common.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;
import uk.co.garnolia.garnolia.R;
import uk.co.garnolia.garnolia.ui.payments.common.utils.PaymentCategories;
import uk.co.garnolia.garnolia.utils.ActivityUtils;

public class SummaryAdapter extends BaseAdapter {

    List<SummaryItem> mSummaryItems = new ArrayList<>();

    /**
     * 16dp converted to pixels for the given context, computed once in the constructor.
     */
    int mImageXY;

    public SummaryAdapter(Context context, Handler handler) {
        mImageXY = (int) ActivityUtils.getPixelsFromDP(context, 16);
    }

    public void setSummaryItems(List<SummaryItem> summaryItems) {
        // Copies the elements rather than keeping the caller's list, so later changes to that list
        // don't show here.
        mSummaryItems.clear();
        mSummaryItems.addAll(summaryItems);
    }

    @Override
    public int getCount() {
        return mSummaryItems.size();
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Inflated with attachToRoot false so the list itself attaches the returned view.
        View toReturn = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.listitem_summary_item, parent, false);


        TextView quantity = (TextView) toReturn.findViewById(R.id.quantity);
        TextView paymentItem = (TextView) toReturn.findViewById(R.id.paymentName);
        View parentalPermission = toReturn.findViewById(R.id.parentalPermissionCheckbox);
        View giftAid = toReturn.findViewById(R.id.giftAidCheckbox);

        ImageView categoryIcon = (ImageView) toReturn.findViewById(R.id.productIcon);
        ImageView schoolIcon = (ImageView) toReturn.findViewById(R.id.schoolIcon);

        TextView price = (TextView) toReturn.findViewById(R.id.price);

        setSchoolIcon(schoolIcon, mSummaryItems.get(position).schoolIcon);

        setCategoryIcon(categoryIcon, mSummaryItems.get(position).category);

        quantity.setText(String.valueOf(mSummaryItems.get(position).quantity));

        paymentItem.setText(mSummaryItems.get(position).label);

        // Each indicator is GONE when its flag is false, so it takes no space in the row.
        parentalPermission.setVisibility(mSummaryItems.get(position).parentalPermission ? View.VISIBLE : View.GONE);
        giftAid.setVisibility(mSummaryItems.get(position).giftAid ? View.VISIBLE : View.GONE);

        // getPrice is generated by Lombok's @Data on SummaryItem.
        price.setText(ActivityUtils.getFormattedPrice(mSummaryItems.get(position).getPrice()));

        return toReturn;
    }

    /**
     * A null bitmap hides the icon; otherwise the given bitmap is shown.
     */
    private void setSchoolIcon(ImageView schoolIcon, Bitmap icon) {
        if (icon == null) {
            schoolIcon.setVisibility(View.GONE);
        } else {
            schoolIcon.setVisibility(View.VISIBLE);
            schoolIcon.setImageResource(R.drawable.ic_launcher);
            if (icon != null) {
                schoolIcon.setImageBitmap(icon);
            } else {
                schoolIcon.setImageResource(R.drawable.ic_launcher);
            }
        }
    }

    /**
     * A category of -1 means none and hides the icon; any other value is mapped to a drawable by
     * PaymentCategories.
     */
    protected void setCategoryIcon(ImageView categoryIcon, int categoryId) {
        if (categoryId == -1) {
            categoryIcon.setVisibility(View.GONE);
        } else {
            categoryIcon.setVisibility(View.VISIBLE);
            categoryIcon.setImageResource(PaymentCategories.getImageResource(categoryId));
        }
    }

    @Data
    public static class SummaryItem {

        int quantity;
        String label;
        boolean parentalPermission;
        boolean giftAid;
        Bitmap schoolIcon;
        int category;
        float price;
    }

}
