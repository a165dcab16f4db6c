/*
 * Shows one row per event with its start and end times, its author, a calendar block of
 * month-year, weekday and day of month, and a title that may be prefixed by what it is regarding.
 * Items come from the base class's content list through getItem. Each holder's click listener
 * sends the last bound event to the listener held by CategoryListAdapter. On large screens an
 * arrow marks the row at itemCurrentlyOpened.
 */
package uk.co.garnolia.garnolia.ui.categories.adapters;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import lombok.Data;
import uk.co.garnolia.garnolia.R;
import uk.co.garnolia.garnolia.data.orm.models.Event;
import uk.co.garnolia.garnolia.utils.ActivityUtils;
import uk.co.garnolia.garnolia.utils.DateUtils;

public class CategoryListEventAdapter extends CategoryListAdapter<Event, CategoryListEventAdapter.EventViewHolder> {

    public CategoryListEventAdapter(List<Event> content) {
        super(content);
    }

    @NonNull
    @Override
    public EventViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new EventViewHolder(LayoutInflater.from(parent.getContext())
                .inflate(R.layout.listitem_feed_event_item, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull EventViewHolder holder, int position) {
        Context context = holder.getItemHolder().getContext();
        Event event = getItem(position);
        // Out-of-range positions give null and leave the row untouched. Otherwise setEvent,
        // generated by Lombok's @Data, stores the event for the click listener.
        if (event != null) {
            //set view holder model
            holder.setEvent(event);

            String startDate = event.getStartDateTime();
            String endDate = event.getEndDateTime();
            // The last six characters of each date string are dropped before it is parsed to a
            // long, so a 25-character value keeps its first 19 characters. The calendar block
            // below still uses the untrimmed start string.
            startDate = startDate.substring(0, startDate.length() - 6);
            endDate = endDate.substring(0, endDate.length() - 6);

            // The formatted times pass through Html.fromHtml, so any markup in them is rendered
            // instead of shown as text.
            holder.startDate.setText(Html.fromHtml("Starts: " + ActivityUtils.getFormattedDateTime(ActivityUtils.getDateLong(startDate))));
            holder.endDate.setText(Html.fromHtml("Ends: " + ActivityUtils.getFormattedDateTime(ActivityUtils.getDateLong(endDate))));

            holder.school.setText(event.getAuthorName());

            holder.monthYear.setText(DateUtils.getMonthYearString(context, event.getStartDateTime()));
            holder.weekDay.setText(DateUtils.getWeekDayNameString(context, event.getStartDateTime()));
            holder.monthDay.setText(DateUtils.getMonthDaySuffixString(context, event.getStartDateTime()));

            // The title is cleared first because holders are recycled, and append would otherwise
            // add to the previous row's text. With regarding "Year 5" and name "Trip" the result
            // is "Regarding Year 5. Trip". With a null or empty regarding it is just "Trip".
            holder.name.setText("");
            if (event.getRegarding() != null && !event.getRegarding().equals(""))
                holder.name.setText("Regarding " + event.getRegarding() + ". ");
            holder.name.append(event.getName());

            // The white background is set on every bind, whatever the screen size.
            holder.itemHolder.setBackgroundResource(R.color.white);
            // The arrow is only updated on large screens. There it shows for the row whose
            // position equals itemCurrentlyOpened, which starts at -1 and so matches no row.
            if (ActivityUtils.isLargeScreen(context)) {
                if (position == itemCurrentlyOpened)
                    holder.arrow.setVisibility(View.VISIBLE);
                else
                    holder.arrow.setVisibility(View.INVISIBLE);
            }
        }
    }

    @Data
    public class EventViewHolder extends RecyclerView.ViewHolder {

        FrameLayout itemHolder;
        TextView school;
        TextView startDate;
        TextView endDate;
        TextView name;

        TextView monthYear;
        TextView weekDay;
        TextView monthDay;

        ImageView arrow;
        Event event;

        public EventViewHolder(@NonNull View itemView) {
            super(itemView);
            itemHolder = itemView.findViewById(R.id.itemHolder);
            school = itemView.findViewById(R.id.author);
            startDate = itemView.findViewById(R.id.startDate);
            endDate = itemView.findViewById(R.id.endDate);
            name = itemView.findViewById(R.id.name);

            monthYear = itemView.findViewById(R.id.monthYear);
            weekDay = itemView.findViewById(R.id.weekDay);
            monthDay = itemView.findViewById(R.id.monthDay);

            arrow = itemView.findViewById(R.id.arrow);

            // Registered once per holder, this listener reads event at tap time and so reports the
            // last bound event. It does nothing until both a listener and an event are set.
            itemHolder.setOnClickListener(v -> {
                if (mOnItemClickListener != null && event != null)
                    mOnItemClickListener.onClick(v, event);
            });

        }
    }
}
