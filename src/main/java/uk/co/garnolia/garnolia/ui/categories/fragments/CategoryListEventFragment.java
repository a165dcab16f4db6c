/*
 * Shows events for a chosen month and year, loaded first from a local query and then from the
 * server. updateDate stores the month and year and writes them into the date label. A TextWatcher
 * on that label turns each change into a new local query, whose result is displayed and followed
 * by a server fetch. The month picker, the saved instance state and the pull-down refresh all feed
 * back through updateDate or the server fetch. EventBus handlers run only between onStart and
 * onStop.
 */
package uk.co.garnolia.garnolia.ui.categories.fragments;

import android.os.Bundle;
import android.support.annotation.MainThread;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import uk.co.garnolia.garnolia.R;
import uk.co.garnolia.garnolia.data.orm.models.Event;
import uk.co.garnolia.garnolia.interactors.local.EventQueryInteractor;
import uk.co.garnolia.garnolia.interactors.server.EventInteractor;
import uk.co.garnolia.garnolia.ui.categories.adapters.CategoryListAdapter;
import uk.co.garnolia.garnolia.ui.categories.adapters.CategoryListEventAdapter;
import uk.co.garnolia.garnolia.ui.common.dialogs.MonthYearDatePickerFragment;
import uk.co.garnolia.garnolia.ui.common.dialogs.OnDateSelectedListener;
import uk.co.garnolia.garnolia.utils.ActivityUtils;
import uk.co.garnolia.garnolia.utils.BundleUtils;

public class CategoryListEventFragment extends BaseCategoryListFragment<CategoryListEventAdapter> {

	private TextView mDate;
	private static int mDay = 1;

	private static final String DATE_DIALOG_ID = "dateDialog";

	/**
	 * Month uses Calendar constants, where JANUARY is 0. Both fields are -1 until updateDate first
	 * runs in onCreateView.
	 */
	private int mYear = -1;
	private int mMonth = -1;

	@Override
	public int getLayoutResId() {
		return R.layout.fragment_category_list_event;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// After recreation a picker dialog may still be showing. It is found by its tag and given
		// a listener bound to this fragment, so a date picked there updates this instance.
		if (savedInstanceState != null) {
			MonthYearDatePickerFragment dialogFragment = (MonthYearDatePickerFragment) getActivity().getSupportFragmentManager()
					.findFragmentByTag("EventFragmentMonthYear");

			if (dialogFragment != null) {
				dialogFragment.setOnDateSelectedListener(new OnDateSelectedListener() {
					@Override
					public void onDateSelected(int day, int month, int year) {
						updateDate(month, year);
					}
				});
			}
		}

		ActivityUtils.hideKeyboard(getActivity());
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View toReturn = super.onCreateView(inflater, container, savedInstanceState);

		mDate = toReturn.findViewById(R.id.date);

		toReturn.findViewById(R.id.selectDate).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				MonthYearDatePickerFragment dialogFragment = new MonthYearDatePickerFragment();

				// The current month and year go in the second and third slots of the argument
				// array.
				dialogFragment.setArguments(BundleUtils.addIntArrayToBundle(new Bundle(), new int[]{-1, mMonth, mYear}));
				dialogFragment.setOnDateSelectedListener(new OnDateSelectedListener() {
					@Override
					public void onDateSelected(int day, int month, int year) {
						updateDate(month, year);
					}
				});

				// This tag must match the one looked up in onCreate, or a showing dialog cannot be
				// reattached after recreation.
				dialogFragment.show(getActivity().getSupportFragmentManager(), "EventFragmentMonthYear");
			}
		});

		// Every change to the label, as made by updateDate, re-runs the local query for the stored
		// month and year.
		mDate.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				getEventsFromCache(mMonth, mYear);
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				// Has to exist
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Has to exist
			}
		});
		mDate.requestFocus();

		CategoryListEventAdapter adapter = new CategoryListEventAdapter(new ArrayList<Event>());
		adapter.setOnItemClickListener(new CategoryListAdapter.OnCategoryItemClickListener<Event>() {
			@Override
			public void onClick(View view, Event object) {
				onItemSelected(object.getId(), 4);
			}
		});
		initList(adapter);

		if (savedInstanceState == null) {
			final Calendar c = Calendar.getInstance();

			// Calendar.MONTH is zero-based, which matches the constants getMonthName compares
			// against; for example, March gives 2.
			updateDate(c.get(Calendar.MONTH), c.get(Calendar.YEAR));
		} else {
			// Reads back the month and year pair written in onSaveInstanceState, in that order.
			int[] date = BundleUtils.getIntArrayFromBundle(savedInstanceState);

			updateDate(date[0], date[1]);
		}

		return toReturn;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// Month is stored first and year second, the order onCreateView reads them in.
		BundleUtils.addIntArrayToBundle(outState, new int[]{mMonth, mYear});
	}

	public void onStart() {
		super.onStart();

		EventBus.getDefault().register(this);

		// The query runs after registering, so the result handler is in place on each start.
		getEventsFromCache(mMonth, mYear);
	}

	public void onStop() {
		EventBus.getDefault().unregister(this);

		super.onStop();
	}

	public void getEventsFromCache(int month, int year) {
		EventQueryInteractor.queryForEvents(month, year);
	}

	@SuppressWarnings("unused")
	public void onEventMainThread(EventQueryInteractor.QueryForEventsByMonthAndYearByIdEvent event) {
		displayEvents(event.getEvents());

		getEventsFromServer(mMonth, mYear);
	}

	public void getEventsFromServer(int month, int year) {

		// The spinner stays on until a success or error event calls hideProgress.
		setRefreshing(true);

		EventInteractor.fetchEvents(month, year);
	}

	@SuppressWarnings("unused")
	public void onEventMainThread(EventInteractor.FetchEventsSuccessEvent event) {

		hideProgress();

		displayEvents(event.getEvents());
	}

	@SuppressWarnings("unused")
	public void onEventMainThread(EventInteractor.FetchEventsErrorEvent event) {

		hideProgress();
	}

	@Override
	protected void onRefresh() {
		getEventsFromServer(mMonth, mYear);
	}

	/**
	 * Setting the text also fires the TextWatcher, so each call starts a local query for the new
	 * month.
	 */
	private void updateDate(int month, int year) {

		mMonth = month;
		mYear = year;

		mDate.setText(getMonthName(month) + " " + mYear);
	}

	/**
	 * Returns the localized name for a Calendar month constant, or null for any other value.
	 */
	private String getMonthName(int month) {

		return (month == Calendar.JANUARY) ? getResources().getString(R.string.january) :
			(month == Calendar.FEBRUARY) ? getResources().getString(R.string.february) :
				(month == Calendar.MARCH) ? getResources().getString(R.string.march) :
					(month == Calendar.APRIL) ? getResources().getString(R.string.april) :
						(month == Calendar.MAY) ? getResources().getString(R.string.may) :
							(month == Calendar.JUNE) ? getResources().getString(R.string.june) :
								(month == Calendar.JULY) ? getResources().getString(R.string.july) :
									(month == Calendar.AUGUST) ? getResources().getString(R.string.august) :
										(month == Calendar.SEPTEMBER) ? getResources().getString(R.string.september) :
											(month == Calendar.OCTOBER) ? getResources().getString(R.string.october) :
												(month == Calendar.NOVEMBER) ? getResources().getString(R.string.november) :
													(month == Calendar.DECEMBER) ? getResources().getString(R.string.december) :
														null;
	}

	// Ensure that this is always called on the main thread.
	@MainThread
	private void displayEvents(List<Event> events) {

		// An empty result moves focus back to the date label.
		if (events.size() == 0) {
			mDate.requestFocus();
		}

		mAdapter.setContent(events);

		hideProgress();
	}

	@MainThread
	public void hideProgress() {

		setRefreshing(false);
		if (mDate != null) {
			mDate.requestFocus();
		}
	}
}
