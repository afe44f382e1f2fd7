/*
 * Holds the data for an alert callout: a title resource id, two arrays of description texts and
 * their titles, and icon and legend ids. The constructor stores them and the getters return them
 * unchanged. Name and single description always come back null, so the content is carried only by
 * the two arrays.
 */
package com.weather.Weather.map.interactive.webmap;

public class AlertCalloutHolder implements GeoCalloutHolder
{
    
    private int title;
    
    private String[] descriptions;

    private String[] descriptionTitles;
    
    private int iconId;
    
    private int legendId;

    
    /**
     * Both arrays are kept as the references passed in, not copied, so the getters return the
     * caller's own arrays.
     */
    public AlertCalloutHolder(int _title, String[] _description, String[] _descriptionTitles, int _iconId, int _legendId)
    {
        title = _title;
        descriptions = _description;
        descriptionTitles = _descriptionTitles;
        iconId = _iconId;
        legendId = _legendId;
    }

    
    @Override
    public int getTitle()
    {
        return title;
    }

    
    @Override
    public String getName()
    {
        return null;
    }

    
    @Override
    public String getDescription()
    {
        return null;
    }

    
    @Override
    public String[] getDescriptionArray()
    {
        return descriptions;
    }

    
    @Override
    public String[] getDescriptionTitleArray()
    {
        return descriptionTitles;
    }

    
    @Override
    public int getIconId()
    {
        return iconId;
    }

    
    @Override
    public int getLegendId()
    {
        return legendId;
    }
}
