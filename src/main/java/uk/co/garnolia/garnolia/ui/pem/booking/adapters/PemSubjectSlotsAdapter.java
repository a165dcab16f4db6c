/*
 * List adapter for the time slots of one teacher. setContent refills the list and finds the first
 * slot booked with that teacher for a student, keeping a booked flag and its position. getView
 * labels each row from the slot's status, that flag and the PemSession given to setPemSession,
 * which must be set before the list draws. The three status constants are also read by
 * PemSubjectsAdapter.
 */
package uk.co.garnolia.garnolia.ui.pem.booking.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import uk.co.garnolia.garnolia.R;
import uk.co.garnolia.garnolia.data.orm.models.PemSession;
import uk.co.garnolia.garnolia.data.orm.models.PemSlot;

public class PemSubjectSlotsAdapter extends BaseAdapter {

	/**
	 * Values compared with the status of slots here and of teachers in PemSubjectsAdapter.
	 */
	public static final int STATUS_UNAVAILABLE = 0;
	public static final int STATUS_AVAILABLE = 1;
	public static final int STATUS_BOOKED = 2;
	private List<PemSlot> content = new ArrayList<PemSlot>();
	/**
	 * Only stored and returned by this class; -1 until setCurrentlyBooking is called.
	 */
	private int mCurrentlyBooking = -1;
	private boolean booked = false;
	private String mTeacherId;
	/**
	 * -1 means no booked slot; getBookedPemSlot would then call get(-1) and throw, so call it only
	 * when isBooked() is true.
	 */
	private int mCurrentBookedPosition = -1;
	private PemSession mPemSession;

	public PemSubjectSlotsAdapter(Context context, List<PemSlot> content) {
		// The list is kept as given, and setContent clears and refills this same object, so it
		// must be mutable and the caller's list changes with it.
		this.content = content;
	}

	public boolean isBooked() {
		return booked;
	}

	public void setContent(List<PemSlot> content, String teacherId) {
		mTeacherId = teacherId;
		mCurrentBookedPosition = -1;
		this.content.clear();
		if (content != null) {
			this.content.addAll(content);
		}
		booked = false;

		for(int i=0; i < this.content.size(); i++){
			PemSlot pemSlot = this.content.get(i);
			// A slot counts only if it is booked, belongs to mTeacherId and has a non-empty
			// student id; for example status 2, the same teacher and student "s1" at index 3 sets
			// booked and position 3, and the loop stops at the first match.
			if(pemSlot.getStatus() == STATUS_BOOKED &&  pemSlot.getTeacherId().equals(mTeacherId) && pemSlot.getStudentId()!=null && !pemSlot.getStudentId().equals("")){
				booked = true;
				mCurrentBookedPosition = i;
				break;
			}
		}
		notifyDataSetChanged();
	}

    public void setPemSession(PemSession pemSession){
        mPemSession = pemSession;
    }

    public PemSlot getBookedPemSlot(){
        return getItem(mCurrentBookedPosition);
    }

	public List<PemSlot> getContent() {
		return content;
	}
	
	@Override
	public int getCount() {
		return content.size();
	}

	@Override
	public PemSlot getItem(int pos) {
		return content.get(pos);
	}

	@Override
	public long getItemId(int pos) {
		return pos;
	}

	public int getItemStatus(int pos) {
		return content.get(pos).getStatus();
	}

    public String getItemSubject(int pos) {
        PemSlot pemSlot = getItem(pos);
        return pemSlot.getSubjectName();
    }

    public String getItemTime(int pos) {
        PemSlot pemSlot = getItem(pos);
        return pemSlot.getTime();
    }

    public String getItemNote(int pos) {
        PemSlot pemSlot = getItem(pos);
        return pemSlot.getNote();
    }

	public int getCurrentlyBooking() {
		return mCurrentlyBooking;
	}

	public void setCurrentlyBooking(int position) {
		mCurrentlyBooking = position;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		ViewHolder holder;

		if (view != null) {
			holder = (ViewHolder) view.getTag();
		} else {
			view = LayoutInflater.from(parent.getContext()).inflate(R.layout.listitem_pem_subject_slots, parent, false);
			holder = new ViewHolder(view);
			view.setTag(holder);
		}

		PemSlot pemSlot = getItem(position);
        // Recycled rows keep the last row's colour and visibility, so both are reset before each
        // bind.
        holder.itemHolder.setBackgroundColor(parent.getContext().getResources().getColor(R.color.white));
		holder.actionMessage.setVisibility(View.VISIBLE);
		holder.progressBar.setVisibility(View.GONE);

		holder.time.setText(pemSlot.getTime());

		String actionMessage = "";
		// Three cases: an open slot, a taken slot whose student belongs to this parent, and any
		// other taken slot, shown as unavailable.
		if (pemSlot.getStatus() == STATUS_AVAILABLE) {
			holder.status.setTextColor(parent.getContext().getResources().getColor(R.color.positiveColour));
			// "Book" is offered only while this teacher has no booked slot and the session's
			// status string is exactly "ACCEPTING_BOOKINGS"; otherwise the action text stays
			// empty.
			if(!booked && mPemSession.getStatus().equals("ACCEPTING_BOOKINGS")) {
				actionMessage = parent.getContext().getString(R.string.book);
			}
			holder.status.setText(parent.getContext().getString(R.string.available));
		} else if (mPemSession.doesStudentBelongToThisParent(pemSlot.getStudentId())) {
            // "Cancel" and the highlight appear only on the slot booked with this teacher for the
            // session's own student, not on bookings of the parent's other children.
            if (isCurrentBooking(position) && pemSlot.getStudentId().equals(mPemSession.getStudentId())) {
                holder.itemHolder.setBackgroundColor(parent.getContext().getResources().getColor(R.color.positiveColour));
                actionMessage = parent.getContext().getString(R.string.cancel);
            }
			holder.status.setTextColor(parent.getContext().getResources().getColor(R.color.neutralColour));
			holder.status.setText(String.format(parent.getContext().getString(R.string.SbookedWithS), pemSlot.getStudentName(), pemSlot.getTeacherName()));
		} else {
            holder.status.setTextColor(parent.getContext().getResources().getColor(R.color.negativeColour));
			holder.status.setText(parent.getContext().getString(R.string.unavailable));
		}

		// An empty string leaves the action view visible but blank.
		holder.actionMessage.setText(actionMessage);

		return view;
	}

	/**
	 * Checks only status and teacher; unlike setContent it does not look at the student id.
	 */
	public boolean isCurrentBooking(int position) {
		PemSlot pemSlot = getItem(position);
		return (pemSlot.getStatus() == STATUS_BOOKED && pemSlot.getTeacherId().equals(mTeacherId));
	}

	static class ViewHolder {
		View itemHolder;
		TextView time;
		TextView status;
		TextView actionMessage;
		ProgressBar progressBar;

		public ViewHolder(View view) {
			this.itemHolder = view;
			this.time = (TextView) view.findViewById(R.id.time);
			this.status = (TextView) view.findViewById(R.id.status);
			this.actionMessage = (TextView) view.findViewById(R.id.actionMessage);
			this.progressBar = (ProgressBar) view.findViewById(R.id.progress);
		}
	}
}
