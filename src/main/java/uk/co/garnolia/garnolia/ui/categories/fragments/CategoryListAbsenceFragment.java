/*
 * Lists linked children for the absence category, first from a local query and then from the
 * server. onStart registers on the EventBus and starts the local query. Its result fills the
 * adapter and starts a server fetch with the spinner shown. A successful fetch replaces the
 * content, while an error only hides the spinner.
 */
package uk.co.garnolia.garnolia.ui.categories.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;

import uk.co.garnolia.garnolia.data.orm.models.LinkedChild;
import uk.co.garnolia.garnolia.interactors.local.CategoryQueryInteractor;
import uk.co.garnolia.garnolia.interactors.server.CategoryInteractor;
import uk.co.garnolia.garnolia.ui.categories.adapters.CategoryListAbsenceReportsAdapter;
import uk.co.garnolia.garnolia.ui.categories.adapters.CategoryListAdapter;

public class CategoryListAbsenceFragment extends BaseCategoryListFragment<CategoryListAbsenceReportsAdapter> {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View toReturn = super.onCreateView(inflater, container, savedInstanceState);

		CategoryListAbsenceReportsAdapter adapter = new CategoryListAbsenceReportsAdapter(new ArrayList<>());
		adapter.setOnItemClickListener(new CategoryListAdapter.OnCategoryItemClickListener<LinkedChild>() {
			@Override
			public void onClick(View view, LinkedChild object) {
				// Passes 6, the id the factory maps to this class, so the opened activity matches
				// this list.
				onItemSelected(object.getId(), 6);
			}
		});
		initList(adapter);

		return toReturn;
	}

	@Override
	public void onStart() {
		super.onStart();

		// While registered, the handlers below receive events; unregistering in onStop means they
		// receive none while stopped.
		EventBus.getDefault().register(this);

		CategoryQueryInteractor.queryForLinkedChildren();
	}

	@Override
	public void onStop() {
		EventBus.getDefault().unregister(this);

		super.onStop();
	}

	@SuppressWarnings("unused")
	public void onEventMainThread(CategoryQueryInteractor.QueryForLinkedChildrenEvent event){
		mAdapter.setContent(event.getLinkedChildren());

		refreshAbsences();
	}

	private void refreshAbsences() {
		setRefreshing(true);

		CategoryInteractor.fetchLinkedChildren();
	}

	@SuppressWarnings("unused")
	public void onEventMainThread(CategoryInteractor.FetchLinkedChildrenSuccessEvent event){
		setRefreshing(false);

		mAdapter.setContent(event.getLinkedChildren());
	}

	@SuppressWarnings("unused")
	public void onEventMainThread(CategoryInteractor.FetchLinkedChildrenErrorEvent event){
		setRefreshing(false);
	}

	@Override
	protected void onRefresh() {
		refreshAbsences();
	}
}
