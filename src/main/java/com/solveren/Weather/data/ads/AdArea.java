/*
 * Holds one clickable rectangle of an ad image, with its link and tracking URL. AdCallHandler
 * tests taps against the two corners with inclusive bounds.
 */
package com.solveren.Weather.data.ads;

public class AdArea {
	private String href;
	private String track;
	/**
	 * No check keeps the top-left corner above and left of the bottom-right; an inverted rectangle
	 * matches no tap.
	 */
	private int topLeftX;
	private int botRightX;
	private int topLeftY;
	private int botRightY;

	public void setHref(String href) {
		this.href = href;
	}

	public String getHref() {
		return href;
	}

	public void setTopLeftX(int _topLeftX) {
		topLeftX = _topLeftX;
	}

	public int getTopLeftX() {
		return topLeftX;
	}

	public void setBotRightX(int _botRightX) {
		botRightX = _botRightX;
	}

	public int getBotRightX() {
		return botRightX;
	}

	public void setTopLeftY(int _topLeftY) {
		topLeftY = _topLeftY;
	}

	public int getTopLeftY() {
		return topLeftY;
	}

	public void setBotRightY(int _botRightY) {
		botRightY = _botRightY;
	}

	public int getBotRightY() {
		return botRightY;
	}

	public void setTrack(String _track) {
		track = _track;
	}

	public String getTrack() {
		return track;
	}
}
