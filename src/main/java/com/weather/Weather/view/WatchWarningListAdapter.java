/*
 * Shows one list row per description, each inflated from the watch warning item layout with the
 * matching title above the text. dataUpdated swaps both arrays and notifies the list, which then
 * asks for its rows again.
 */
package com.weather.Weather.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.solveren.Weather.R;

/** The alerts of a callout, a row each with the alert's title over its text. */
public class WatchWarningListAdapter extends BaseAdapter {
    private final LayoutInflater inflater;
    /**
     * Both arrays are empty until dataUpdated is called, so the list starts with no rows.
     */
    private String[] titles = new String[0];
    private String[] descriptions = new String[0];

    public WatchWarningListAdapter(Context context) {
        inflater = LayoutInflater.from(context);
    }

    /** Titles may be null; descriptions give the rows. */
    public void dataUpdated(String[] titles, String[] descriptions) {
        // The arrays are held as passed. A non-null titles array must be at least as long as
        // descriptions, or getView throws ArrayIndexOutOfBoundsException.
        this.titles = titles;
        this.descriptions = descriptions;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return descriptions.length;
    }

    @Override
    public Object getItem(int position) {
        return descriptions[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final View row = convertView != null ? convertView : inflater.inflate(R.layout.watch_warning_list_item, parent, false);
        ((TextView) row.findViewById(R.id.ww_title)).setText(titles == null ? null : titles[position]);
        ((TextView) row.findViewById(R.id.ww_description)).setText(descriptions[position]);
        return row;
    }
}
