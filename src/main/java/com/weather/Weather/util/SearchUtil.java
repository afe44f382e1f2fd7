package com.weather.Weather.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.widget.SearchView;
import com.solveren.Weather.R;
import com.weather.dal.TwcDataServer;
import com.weather.dal.exceptions.DalException;
import com.weather.dal.locations.TwcLocation;
import com.weather.dal.net.Receiver;

import java.util.List;

/**
 * Finds places by name or postal code for a search view. One match goes to the receiver at once;
 * several are offered in a list to choose from. The receiver gets the place with its name as the
 * user data, or an error with none.
 */
public class SearchUtil {

	private Activity activity;
	private Receiver<TwcLocation> receiver;
	private SearchView searchView;
	private MenuItem searchItem;

	/** Searches from the menu item's search view. */
	public void setupSearchMenuItem(Activity activity, Menu menu, int menuItemId, Receiver<TwcLocation> receiver) {
		searchItem = menu.findItem(menuItemId);
		// The item's action view must be the ActionBarSherlock SearchView, or the cast throws.
		setupSearchTextView(activity, (SearchView) searchItem.getActionView(), receiver);
	}

	/** Searches when a query is submitted in the search view. */
	public void setupSearchTextView(Activity activity, SearchView searchView, Receiver<TwcLocation> receiver) {
		this.activity = activity;
		this.receiver = receiver;
		this.searchView = searchView;
		searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
			@Override
			public boolean onQueryTextSubmit(String query) {
				doSearch(query);
				// True marks the submit as handled, so the view does not run its own default
				// action.
				return true;
			}

			@Override
			public boolean onQueryTextChange(String newText) {
				// False leaves typing to the view's default handling; nothing is searched while
				// typing.
				return false;
			}
		});
	}

	/** Opens the search view. */
	public void clickOnSearchItem() {
		// searchItem is set only through setupSearchMenuItem; otherwise the search view given
		// directly is opened.
		if (searchItem != null) {
			searchItem.expandActionView();
		} else {
			searchView.setIconified(false);
		}
	}

	/** Looks the query up on a worker thread; a blank query is ignored. */
	public void doSearch(final String query) {
		if (query == null || query.trim().length() == 0) {
			return;
		}
		new Thread(new Runnable() {
			@Override
			public void run() {
				final List<TwcLocation> found;
				try {
					// The trimmed query is sent; the error message below uses the query as typed.
					found = TwcDataServer.searchLocations(query.trim()).getResults();
				} catch (Exception e) {
					// Any failure, runtime ones included, reaches onError on this worker thread,
					// not the UI thread.
					receiver.onError(e, null);
					return;
				}
				if (found.isEmpty()) {
					receiver.onError(new DalException("No place found for " + query), null);
				} else if (found.size() == 1) {
					// A single match also goes to the receiver on the worker thread.
					receiver.onCompletion(found.get(0), found.get(0).getName());
				} else {
					// Dialogs need the UI thread, so only a list of several matches is moved
					// there.
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							choose(found);
						}
					});
				}
			}
		}, "SearchUtil").start();
	}

	private void choose(final List<TwcLocation> found) {
		final String[] names = new String[found.size()];
		for (int i = 0; i < names.length; i++) {
			names[i] = found.get(i).getName();
		}
		new AlertDialog.Builder(activity).setTitle(R.string.choose_location).setItems(names, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Names were taken in the order of found, so which indexes both; this choice is
				// delivered on the UI thread.
				receiver.onCompletion(found.get(which), names[which]);
			}
		}).show();
	}
}
