package com.weather.Weather.map.interactive.webmap;

/**
 * Defines the data required by a geo callout to process and display
 * the necessary information. When extending to new object types, create
 * a new class that implements this interface
 */
public interface GeoCalloutHolder
{
    //The resource file id to set the title as
    public int getTitle();
    
    //The name of the descriptor (hurricane name for example)
    public String getName();
    
    //The description (dialog content)
    public String getDescription();
    
    //The descriptions (dialog content)
    public String[] getDescriptionArray();

    //The titles of the descriptions (dialog content)
    public String[] getDescriptionTitleArray();
    
    //The id of the resource file containing the image to display
    public int getIconId();
    
    //The id of the resource file containing the legend information
    public int getLegendId();
}
