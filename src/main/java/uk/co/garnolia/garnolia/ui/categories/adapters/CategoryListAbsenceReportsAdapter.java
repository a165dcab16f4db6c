/*
 * Shows one row per linked child with the student name, the school name and whether absence
 * reporting is on, coloured positive or negative. onCreateViewHolder inflates the rows and
 * onBindViewHolder fills them from the base class's content list. A tap on a row passes the bound
 * child to the click listener held by CategoryListAdapter.
 */
package uk.co.garnolia.garnolia.ui.categories.adapters;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import lombok.Data;
import uk.co.garnolia.garnolia.R;
import uk.co.garnolia.garnolia.data.orm.models.LinkedChild;
import uk.co.garnolia.garnolia.utils.ActivityUtils;

public class CategoryListAbsenceReportsAdapter extends CategoryListAdapter<LinkedChild, CategoryListAbsenceReportsAdapter.AbsenceViewHolder> {

    public CategoryListAbsenceReportsAdapter(List<LinkedChild> content) {
        super(content);
    }

    @NonNull
    @Override
    public CategoryListAbsenceReportsAdapter.AbsenceViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new AbsenceViewHolder(LayoutInflater.from(parent.getContext())
                .inflate(R.layout.listitem_feed_absence_item, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull CategoryListAbsenceReportsAdapter.AbsenceViewHolder holder, int position) {
        Context context = holder.getItemHolder().getContext();
        // getItem returns null for a position outside the list, and in that case the row keeps
        // whatever it showed from its previous bind.
        LinkedChild linkedChild = getItem(position);
        // Lombok's @Data generates setChild. The click listener reads that field, so it must be
        // set on every bind for a recycled row to report the right child.
        if (linkedChild != null) {
            //set view holder model
            holder.setChild(linkedChild);

            holder.studentName.setText(linkedChild.getStudentName());
            holder.schoolName.setText(linkedChild.getSchoolName());

            // Only the exact string "1" counts as enabled. Any other value, such as "0" or "true",
            // shows the off text in the negative colour.
            if (linkedChild.getAbsencesEnabled().equals("1")) {
                holder.absenceEnabled.setText(context.getString(R.string.absenceReportingOn));
                holder.absenceEnabled.setTextColor(context.getResources().getColor(R.color.positiveColour));
            } else {
                holder.absenceEnabled.setText(context.getString(R.string.absenceReportingOff));
                holder.absenceEnabled.setTextColor(context.getResources().getColor(R.color.negativeColour));
            }

            // The white background is applied only on large screens. On other screens the layout's
            // own background stays.
            if (ActivityUtils.isLargeScreen(context)) {
                holder.itemHolder.setBackgroundResource(R.color.white);
            }
        }
    }

    @Data
    class AbsenceViewHolder extends RecyclerView.ViewHolder {

        FrameLayout itemHolder;
        TextView studentName;
        TextView schoolName;
        TextView absenceEnabled;
        ImageView arrow;
        LinkedChild child;

        public AbsenceViewHolder(@NonNull View itemView) {
            super(itemView);
            itemHolder = itemView.findViewById(R.id.itemHolder);
            studentName = itemView.findViewById(R.id.studentName);
            schoolName = itemView.findViewById(R.id.schoolName);
            absenceEnabled = itemView.findViewById(R.id.absenceEnabled);
            arrow = itemView.findViewById(R.id.arrow);

            // The listener is registered once per holder and reads child at tap time, so it
            // follows whichever child was bound last. Taps are ignored until both a listener and a
            // child exist.
            itemHolder.setOnClickListener(v -> {
                if (mOnItemClickListener != null && child != null)
                    mOnItemClickListener.onClick(v, child);
            });
        }
    }
}
