package com.solveren.Weather.data.Factoid;

/**
 * One factoid of the daily feed: its title and its text.
 */
public class Message {
	/**
	 * Both stay null until set.
	 */
	private String title;
	private String description;

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}
}
