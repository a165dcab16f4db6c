/*
 * List adapter for the teachers of one session: each row shows subject, teacher name and a status
 * line taken from the teacher's status, using the status constants of PemSubjectSlotsAdapter. The
 * action label ("book now" or "change booking") is visible only when the session status string
 * given to setContent equals "ACCEPTING_BOOKINGS". getView reads that string on every row, so
 * setContent must run before the list is drawn.
 */
package uk.co.garnolia.garnolia.ui.pem.booking.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import uk.co.garnolia.garnolia.R;
import uk.co.garnolia.garnolia.data.orm.models.PemTeacher;

public class PemSubjectsAdapter extends BaseAdapter {

	private final Context inflationContext;
	private List<PemTeacher> content;
	/**
	 * Null until setContent is called; getView calls equals on it.
	 */
	private String mSessionStatus;

	public PemSubjectsAdapter(Context context, List<PemTeacher> content) {
		this.inflationContext = context;
		this.content = content;
	}

	public void setContent(List<PemTeacher> content, String status) {
		mSessionStatus = status;
		// A null list becomes an empty one, so getCount returns 0; a non-null list is kept as
		// given.
		this.content = content == null ? new ArrayList<PemTeacher>() : content;
		notifyDataSetChanged();
	}
	
	public List<PemTeacher> getContent() {
		return content;
	}

	@Override
	public int getCount() {
		return content.size();
	}

	@Override
	public PemTeacher getItem(int pos) {
		return content.get(pos);
	}

	@Override
	public long getItemId(int pos) {
		return pos;
	}

    public String getItemSubject(int pos) {
        PemTeacher pemTeacher = getItem(pos);
        return pemTeacher.getSubjectName();
    }

    public String getItemTeacherName(int pos) {
        PemTeacher pemTeacher = getItem(pos);
        return pemTeacher.getTeacherName();
    }
	public String getItemTeacherId(int pos) {
		PemTeacher pemTeacher = getItem(pos);
		return pemTeacher.getTeacherId();
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		ViewHolder holder;

		if (view != null) {
			holder = (ViewHolder) view.getTag();
		} else {
			// Inflated with no parent, so the item root's layout attributes are not resolved
			// against the list.
			view = View.inflate(inflationContext, R.layout.listitem_pem_subject, null);
			holder = new ViewHolder(view);
			view.setTag(holder);
		}

		PemTeacher pemTeacher = getItem(position);

		holder.subject.setText(pemTeacher.getSubjectName());
		holder.name.setText(pemTeacher.getTeacherName());

		String actionMessage = "";
		// For example status 1 shows "not yet booked" with "book now", status 2 shows the booked
		// time with "change booking", and any other value, such as 0, leaves the status and action
		// text empty.
		if (pemTeacher.getStatus() == PemSubjectSlotsAdapter.STATUS_AVAILABLE) {
			actionMessage = inflationContext.getString(R.string.bookNow);
			holder.status.setText(inflationContext.getString(R.string.notYetBooked));
			holder.status.setTextColor(inflationContext.getResources().getColor(R.color.neutralColour));
		} else if (pemTeacher.getStatus() == PemSubjectSlotsAdapter.STATUS_BOOKED) {
			actionMessage = inflationContext.getString(R.string.changeBooking);
			holder.status.setText(String.format(inflationContext.getString(R.string.pemStatusBookedAtS), pemTeacher.getTime()));
			holder.status.setTextColor(inflationContext.getResources().getColor(R.color.positiveColour));
		} else {
			holder.status.setText("");
		}

		holder.actionMessage.setText(actionMessage);

		// Set on every bind so a recycled row does not keep the visibility from an earlier session
		// status.
		holder.actionMessage.setVisibility(mSessionStatus.equals("ACCEPTING_BOOKINGS") ? View.VISIBLE : View.GONE);
		return view;
	}

	static class ViewHolder {
		FrameLayout itemHolder;
		TextView subject;
		TextView name;
		TextView status;
		TextView actionMessage;

		public ViewHolder(View view) {
			this.itemHolder = (FrameLayout) view.findViewById(R.id.itemHolder);
			this.subject = (TextView) view.findViewById(R.id.subject);
			this.name = (TextView) view.findViewById(R.id.name);
			this.status = (TextView) view.findViewById(R.id.status);
			this.actionMessage = (TextView) view.findViewById(R.id.actionMessage);
		}
	}
}
