package com.solveren.Weather.interfaces;

// Activity needs to implement this to
// get the current page beacon information
public interface BeaconPage {
	 String getPageName();
	 String getPageNumber();
	 String adEnabled();
	 String getPoints();
	 String getLayer();
	 String getClip();
}
