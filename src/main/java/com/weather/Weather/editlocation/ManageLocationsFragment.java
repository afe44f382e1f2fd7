/*
 * Shows the saved-location list with one or two action header rows, and handles add, find-me,
 * select, delete and reorder through ListView clicks and three optional buttons. onCreateView
 * builds the list and wires every listener. The buttons change SavedLocations directly and then
 * move the adapter's selection to match. onResume and onPause register and unregister for
 * LocationChangeBroadcaster events, and onChange pushes each new snapshot into the adapter on the
 * UI thread. The host activity gets edit requests through ManageLocationsFragmentInterface.
 */
package com.weather.Weather.editlocation;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import com.solveren.Weather.R;
import com.weather.Weather.activity.ManageLocationsActivity;
import com.weather.Weather.dfpp.ads.TwcCfgBeacons;
import com.weather.Weather.util.FindMeUtil;
import com.weather.Weather.util.UIUtil;
import com.weather.dal.locations.LocationChange;
import com.weather.dal.locations.LocationChangeBroadcaster;
import com.weather.dal.locations.SavedLocations;
import com.weather.dal.locations.SavedLocationsSnapshot;
import com.weather.dal.locations.TwcLocation;
import com.weather.dal.util.ChangeBroadcaster;

public class ManageLocationsFragment extends Fragment implements ChangeBroadcaster.ChangeListener<LocationChange> {
    private static final String TAG = "ManageLocationsFragment";
    private static int savedLocationIndex = 2;

    private ListView list;
    private ManageLocationsAdapter adapter;
    /**
     * The header-wrapping adapter that ListView builds around adapter because header rows exist;
     * it is read back after setAdapter and used in clicks to count headers and reach the wrapped
     * adapter.
     */
    private HeaderViewListAdapter mainAdapter;
    private ManageLocationsFragmentInterface mManageLocationsFragmentInterface;
    /**
     * Stays null when a follow-me status already exists, so onChange checks it before hiding its
     * content.
     */
    private View mFindLocationHeaderView;

    /**
     * Host callbacks: open the editor for a row index in a snapshot, and report whether that
     * editor pane is showing.
     */
    public interface ManageLocationsFragmentInterface {
        void onSelectedLocationToEdit(SavedLocationsSnapshot snapshot, int position);
        boolean isEditLocationFragmentVisible();
    }

    public static ManageLocationsFragment newInstance(final TwcLocation location) {
        return new ManageLocationsFragment();
    }

    /**
     * May never be called, so every use of the listener is null-checked.
     */
    public void setInterface(ManageLocationsFragmentInterface listener) {
        mManageLocationsFragmentInterface = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        Log.w(TAG, "onCreateView");

        View view = inflater.inflate(R.layout.manage_locations, container, false);

        adapter = new ManageLocationsAdapter(getActivity());
        list = (ListView) view.findViewById(R.id.manage_locations_list);


        View addLocationHeaderView = inflater.inflate(R.layout.add_location_line, container, false);

        // Headers are added before setAdapter below, so the ListView wraps adapter in a
        // HeaderViewListAdapter, which the cast after setAdapter relies on.
        list.addHeaderView(addLocationHeaderView);

        // The find-me row appears only when the saved locations have no follow-me status yet.
        if (SavedLocations.get().createSnapshot().getFollowMeStatus() == null) {
            mFindLocationHeaderView = inflater.inflate(R.layout.find_my_location, container, false);
            list.addHeaderView(mFindLocationHeaderView);
        }
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Click positions count header rows too, so subtracting headercount gives the
                // adapter index; with both headers, position 3 becomes 1.
                final int headercount = mainAdapter.getHeadersCount();
                final ManageLocationsAdapter adapter = (ManageLocationsAdapter) mainAdapter.getWrappedAdapter();
                // Header rows are told apart by their root view id; any other id is a location
                // row.
                if (view.getId() == R.id.manage_locations_add_location) {

                    // Clears the selection and hides the bottom action bar before the activity
                    // switches to search.
                    adapter.setSelectedPosition(-1);
                    adapter.notifyDataSetChanged();
                    adapter.setBottomActionBarVisible(false);
                    ManageLocationsActivity activity = (ManageLocationsActivity) getActivity();
                    activity.openSearchView();

                } else if (view.getId() == R.id.manage_locations_find_my_location) {
                    TwcCfgBeacons.sendBeacon(getActivity(), "trupoint-find-me-pressed");
                    adapter.setSelectedPosition(-1);
                    adapter.notifyDataSetChanged();
                    // On that device class the location-service dialog is replaced by a toast.
                    if (UIUtil.isOGKindle()) {
                        Toast.makeText(getActivity(), getResources().getString(R.string.lbs_widget_toast), Toast.LENGTH_LONG).show();
                    } else {
                        FindMeUtil.showLBSDialog(getActivity(), ManageLocationsFragment.this);
                    }


                } else {
                    if (mManageLocationsFragmentInterface != null) mManageLocationsFragmentInterface.onSelectedLocationToEdit(adapter.getSnapshot(), position - headercount);
                }


            }
        });
        list.setAdapter(adapter);
        mainAdapter = (HeaderViewListAdapter) list.getAdapter();

        ImageView deleteBtn = (ImageView) view.findViewById(R.id.delete_location);
        if (deleteBtn != null) {
            deleteBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Deletion is refused when only one row remains.
                    if (adapter.getCount() > 1) {
                        int selected = adapter.getSelectedPosition();
                        if (selected != -1) {
                            SavedLocationsSnapshot snapshot = SavedLocations.get().createSnapshot();
                            // getPosition maps the adapter selection to a saved-list position; a
                            // location tied to a widget is not removed.
                            if (ManageLocationsAdapter.hasWidget(snapshot, ManageLocationsAdapter.getPosition(snapshot, selected))) {
                                Toast.makeText(getActivity(), R.string.manage_locations_delete_widget, Toast.LENGTH_LONG).show();
                            } else {
                                SavedLocations.get().removeLocation(ManageLocationsAdapter.getPosition(snapshot, selected));
                                adapter.setBottomActionBarVisible(false);
                                // Selection and action bar are reset because the removed row no
                                // longer exists.
                                adapter.setSelectedPosition(-1);
                                adapter.notifyDataSetChanged();
                                // in landscape with the edit pane open, move editing to a remaining location
                                if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE &&
                                        mManageLocationsFragmentInterface != null &&
                                        mManageLocationsFragmentInterface.isEditLocationFragmentVisible()) {
                                    // Picks the row above the deleted one, or row 1 when row 0 was
                                    // deleted: selected 3 gives 2, selected 0 gives 1.
                                    int locToSelect = selected - 1 < 0 ? 1 : selected - 1;
                                    mManageLocationsFragmentInterface.onSelectedLocationToEdit(adapter.getSnapshot(), locToSelect);
                                }
                            }
                        }
                    } else {
                        Toast.makeText(getActivity(), R.string.need_one_location, Toast.LENGTH_LONG).show();
                    }
                }
            });
        }

        ImageView moveUpBtn = (ImageView) view.findViewById(R.id.move_up);
        if (moveUpBtn != null) {
            moveUpBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int selectedPosition = adapter.getSelectedPosition();
                    // When a follow-me status exists, adapter row 0 is that entry, so saved-list
                    // indices are one less than adapter rows.
                    boolean hasFollowMe = SavedLocations.get().createSnapshot().getFollowMeStatus() != null;
                    // A row moves up only if it is not already the first movable row. For example,
                    // with follow-me, selected 2 calls moveWithinList(1, 0) and the selection
                    // becomes 1.
                    if (selectedPosition != -1 && selectedPosition > (hasFollowMe ? 1 : 0)) {
                        SavedLocations.get().moveWithinList(selectedPosition - (hasFollowMe ? 1 : 0), (selectedPosition - 1) - (hasFollowMe ? 1 : 0));
                        adapter.setSelectedPosition(selectedPosition - 1);
                        adapter.notifyDataSetChanged();
                    }
                }
            });
        }

        ImageView moveDownBtn = (ImageView) view.findViewById(R.id.move_down);
        if (moveDownBtn != null) {
            moveDownBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int selectedPosition = adapter.getSelectedPosition();
                    // The last row cannot move down. For example, with no follow-me, a count of 4
                    // and selected 2, this calls moveWithinList(2, 3) and the selection becomes 3.
                    if (selectedPosition != -1 && selectedPosition < adapter.getCount() - 1) {
                        boolean hasFollowMe = SavedLocations.get().createSnapshot().getFollowMeStatus() != null;
                        SavedLocations.get().moveWithinList(selectedPosition - (hasFollowMe ? 1 : 0), (selectedPosition + 1) - (hasFollowMe ? 1 : 0));
                        adapter.setSelectedPosition(selectedPosition + 1);
                        adapter.notifyDataSetChanged();
                    }
                }
            });
        }
        adapter.notifyDataSetChanged();
        return view;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Listening only between resume and pause keeps changes from reaching a paused view.
        LocationChangeBroadcaster.get().removeListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        LocationChangeBroadcaster.get().addListener(this);
    }

    @Override
    public void onChange(final LocationChange change) {
        // Runs on the calling thread, before the UI update is posted.
        FindMeUtil.activateLBSIfNeeded(change.getSnapshot());
        final Activity temp = getActivity();
        final SavedLocationsSnapshot snapshot = change.getSnapshot();
        // getActivity is null once the fragment is detached; the change is then dropped without
        // updating the adapter.
        if (temp != null) {
            temp.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    adapter.setSnapshot(snapshot);
                    // Once follow-me turns on, the find-me header's content is hidden, but the
                    // header row itself stays in the list.
                    if (change.getFlags().contains(LocationChange.Flags.FOLLOW_ME_ACTIVATED) && (mFindLocationHeaderView != null)) {
                        View lbsContent = mFindLocationHeaderView.findViewById(R.id.manage_locations_find_my_location_content);
                        lbsContent.setVisibility(View.GONE);
                    }
                    adapter.notifyDataSetChanged();
                }
            });
        }
    }


}
