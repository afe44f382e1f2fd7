/*
 * Builds the callout dialog from the fragment's argument bundle, reading each value under a fixed
 * key. It then inflates a layout and either fills each part or hides it with View.GONE, depending
 * on whether its value is present. A zero id means no legend or icon, and a null means no name,
 * description or description list. The filled view goes into a cancelable AlertDialog.
 */
package com.weather.Weather.map.interactive.webmap;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.solveren.Weather.R;
import com.weather.Weather.view.WatchWarningListAdapter;

public final class GeoCalloutDialogFragment extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        // Arguments must be set before the dialog is created. getInt yields 0 for a missing key,
        // which the checks below treat as absent.
        Bundle args = getArguments();
        int title = args.getInt("title");
        String name = args.getString("name");
        int legend = args.getInt("legend");
        int icon = args.getInt("icon");
        String description = args.getString("description");
        String[] descriptions = args.getStringArray("descriptions");
        String[] descriptionTitles = args.getStringArray("descriptionTitles");

        LayoutInflater inflater = getActivity().getLayoutInflater();
        LinearLayout mainContent = (LinearLayout) inflater.inflate(R.layout.web_map_geo_callout, null);

        TextView viewTitle = (TextView) mainContent.findViewById(R.id.title);
        // title is a string resource id resolved here, and a name is appended after a space: title
        // text "Storm" and name "Ana" give "Storm Ana".
        String titleString = mainContent.getResources().getString(title);
        if(name != null)
        {
            titleString += " " + name;
        }
        viewTitle.setText(titleString);

        LinearLayout legendHolder = (LinearLayout) mainContent.findViewById(R.id.legend);
        if(legend != 0) {
            // legend is a layout resource id, and the whole inflated layout is added into the
            // legend holder.
            View legendView = inflater.inflate(legend, null);
            legendHolder.addView(legendView);
        } else {
            legendHolder.setVisibility(View.GONE);
        }

        ImageView viewIcon = (ImageView) mainContent.findViewById(R.id.icon);
        if(icon != 0) {
            viewIcon.setImageResource(icon);
        } else {
            viewIcon.setVisibility(View.GONE);
        }

        TextView viewDescription = (TextView) mainContent.findViewById(R.id.descrip);
        if(description != null){
            viewDescription.setText(description);
        } else {
            viewDescription.setVisibility(View.GONE);
        }

        // Without descriptions the list is hidden
        ListView alertList = (ListView) mainContent.findViewById(R.id.ww_list_view);
        if(descriptions != null){
            // The adapter is attached first and then given titles and texts as a pair. Only
            // descriptions is checked, so descriptionTitles may still be null here.
            WatchWarningListAdapter myAdapter = new WatchWarningListAdapter(getActivity());
            alertList.setAdapter(myAdapter);
            myAdapter.dataUpdated(descriptionTitles, descriptions);
        } else {
            alertList.setVisibility(View.GONE);
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(mainContent);
        // Cancelable, so the back key dismisses the dialog.
        builder.setCancelable(true);

        return builder.create();
    }


}
