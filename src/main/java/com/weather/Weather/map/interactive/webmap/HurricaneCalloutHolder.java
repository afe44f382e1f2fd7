/*
 * Holds hurricane callout data: a title resource id, a storm name, one description text, and icon
 * and legend ids, each returned as stored. Both description arrays always come back null, so the
 * text content is the name and the description string.
 */
package com.weather.Weather.map.interactive.webmap;

public class HurricaneCalloutHolder implements GeoCalloutHolder
{
    
    private int title;
    
    private String name;
    
    private String description;
    
    private int iconId;
    
    private int legendId;
    
    public HurricaneCalloutHolder(int _title, String _name, String _description, int _iconId, int _legendId)
    {
        title = _title;
        name = _name;
        description = _description;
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
        return name;
    }

    
    @Override
    public String getDescription()
    {
        return description;
    }

    
    @Override
    public String[] getDescriptionArray()
    {
        return null;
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

    @Override
    public String[] getDescriptionTitleArray() {
        return null;
    }
}
