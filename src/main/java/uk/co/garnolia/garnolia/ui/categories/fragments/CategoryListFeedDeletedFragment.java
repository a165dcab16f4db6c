/*
 * Adds an undo action to the feed list's selection mode. Undo sends the selected feeds to
 * CategoryInteractor.archiveItems and leaves selection mode. Everything else comes from
 * CategoryListFeedBasicFragment.
 */
package uk.co.garnolia.garnolia.ui.categories.fragments;

import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import uk.co.garnolia.garnolia.R;
import uk.co.garnolia.garnolia.interactors.server.CategoryInteractor;

public class CategoryListFeedDeletedFragment extends CategoryListFeedBasicFragment {
    private MenuItem undoMenuItem;

    public CategoryListFeedDeletedFragment() {
    }

    @Override
    public void hideMenuOptions(boolean makeNoItemChecked) {
        super.hideMenuOptions(makeNoItemChecked);
        // undoMenuItem is null until onCreateOptionsMenu assigns it after
        // super.onCreateOptionsMenu, which can call this method first.
        if (undoMenuItem != null) {
            if (undoMenuItem.isVisible()) {
                undoMenuItem.setVisible(false);
            }
        }
    }

    @Override
    public void showMenuOptions() {
        super.showMenuOptions();
        undoMenuItem.setVisible(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        undoMenuItem = menu.findItem(R.id.action_undo);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Undo makes the same archiveItems call as remove does in the parent class.
        if (item.getItemId() == R.id.action_undo) {
            CategoryInteractor.archiveItems(mAdapter.getSelectedItems());
            hideMenuOptions(true);
        } else {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

}
