/*
 * Backs a ListView of PEM sessions, drawing each row as a date line and a "start to end - status"
 * subtitle. Each time setContent swaps in a list it clears the selection set and triggers a
 * redraw. The per-position helpers build the same date and subtitle strings as the rows, so
 * callers can reuse the text a row shows. Rows reuse their views through a ViewHolder stored in
 * each view's tag.
 */
package uk.co.garnolia.garnolia.ui.pem.list;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import uk.co.garnolia.garnolia.R;
import uk.co.garnolia.garnolia.data.orm.models.PemSession;
import uk.co.garnolia.garnolia.utils.DateUtils;

public class PemSessionsAdapter extends BaseAdapter {

    /**
     * Used both to inflate rows and to format dates through DateUtils.
     */
    private final Context inflationContext;

    /**
     * Only setContent replaces null with an empty list; the constructor stores whatever it is
     * given.
     */
    private List<PemSession> content;

    /**
     * Keys in this set are cleared whenever setContent replaces the list, so keys from an earlier
     * list are not kept.
     */
    private HashSet<String> selectedItems = new HashSet<>();

    public PemSessionsAdapter(Context context, List<PemSession> content) {
        inflationContext = context;
        this.content = content;
    }

    public void setContent(List<PemSession> content) {
        // Turning null into an empty list makes getCount return 0 rather than fail.
        this.content = content != null ? content : new ArrayList<PemSession>();
        selectedItems.clear();
        notifyDataSetChanged();
    }

    public List<PemSession> getContent() {
        return content;
    }

    @Override
    public int getCount() {
        return content.size();
    }

    @Override
    public PemSession getItem(int i) {
        return content.get(i);
    }

    public HashSet<String> getSelectedItems() {
        return selectedItems;
    }

    @Override
    public long getItemId(int i) {
        // The id is just the position, so ids are not stable across setContent calls.
        return i;
    }

    /**
     * Returns the session's own string id, unlike getItemId, which returns the position.
     */
    public String getItemIdentifier(int position) {
        return content.get(position).getId();
    }

    /**
     * Joins weekday name, day with suffix and month-year with single spaces, matching the date
     * line built in getView.
     */
    public String getItemDate(int position) {
        PemSession pemSession = getItem(position);
        String sessionDate = DateUtils.getWeekDayNameString(inflationContext, pemSession.getSessionDate());
        sessionDate += " " + DateUtils.getMonthDaySuffixString(inflationContext, pemSession.getSessionDate());
        sessionDate += " " + DateUtils.getMonthYearFullString(inflationContext, pemSession.getSessionDate());
        return sessionDate;
    }

    public String getItemSubtitle(int position) {
        PemSession pemSession = getItem(position);
        // substring(0, 5) keeps the first five characters, e.g. "09:30:00" and "11:00:00" give
        // "09:30 to 11:00", so both times need at least five characters.
        String sessionSubtitle = pemSession.getSessionStartTime().substring(0, 5) + " to " + pemSession.getSessionEndTime().substring(0, 5);
        sessionSubtitle += " - " + pemSession.getStatusName();
        return sessionSubtitle;
    }

    public String getItemOrganisationId(int position) {
        PemSession pemSession = getItem(position);
        return pemSession.getOrganisationId();
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        final ViewHolder holder;
        // Inflation happens only when no recycled view is passed in, and the holder is kept in the
        // tag, so findViewById runs once per row view.
        if (view == null) {
            view = View.inflate(inflationContext, R.layout.listitem_pem_session, null);
            holder = new ViewHolder(view);
            view.setTag(holder);
        } else {
            // A recycled view already carries the holder set when it was inflated.
            holder = (ViewHolder) view.getTag();
        }

        PemSession pemSession = getItem(i);

        String sessionDate = DateUtils.getWeekDayNameString(inflationContext, pemSession.getSessionDate());
        sessionDate += " " + DateUtils.getMonthDaySuffixString(inflationContext, pemSession.getSessionDate());
        sessionDate += " " + DateUtils.getMonthYearFullString(inflationContext, pemSession.getSessionDate());

        holder.date.setText(sessionDate);
        String sessionSubtitle = pemSession.getSessionStartTime().substring(0, 5) + " to " + pemSession.getSessionEndTime().substring(0, 5);
        sessionSubtitle += " - " + pemSession.getStatusName();

        holder.subtitle.setText(sessionSubtitle);

        return view;
    }

    /**
     * Caches a row's child views so they need not be looked up again on each bind.
     */
    static class ViewHolder {
        public TextView date;
        public TextView subtitle;
        public FrameLayout itemHolder;

        public ViewHolder(View v) {
            itemHolder = (FrameLayout) v.findViewById(R.id.itemHolder);
            date = (TextView) v.findViewById(R.id.date);
            subtitle = (TextView) v.findViewById(R.id.subtitle);
        }
    }

}
