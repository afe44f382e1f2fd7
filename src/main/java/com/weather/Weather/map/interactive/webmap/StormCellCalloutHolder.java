/*
 * Holds storm-cell callout data: a title resource id, one description text, and icon and legend
 * ids, each returned as stored. The name and both description arrays always come back null, which
 * leaves the description string as the only text content.
 */
package com.weather.Weather.map.interactive.webmap;

public class StormCellCalloutHolder implements GeoCalloutHolder {

    private int title;

    private String description;

    private int iconId;

    private int legendId;

    public StormCellCalloutHolder(int _title, String _description, int _iconId, int _legendId) {
        title = _title;
        description = _description;
        iconId = _iconId;
        legendId = _legendId;
    }

    @Override
    public int getTitle() {
        return title;
    }

    @Override
    public String getName() {
        return null;
    }

    @Override
    public String getDescription() {
        return description;
    }

    @Override
    public String[] getDescriptionArray() {
        return null;
    }

    @Override
    public int getIconId() {
        return iconId;
    }

    @Override
    public int getLegendId() {
        return legendId;
    }

    @Override
    public String[] getDescriptionTitleArray() {
        return null;
    }
}
