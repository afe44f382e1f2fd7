/*
 * A mutable holder for one traffic camera's id, name, position, credit, site and picture
 * addresses, filled field by field through setters. Every field starts null or 0 until set.
 */
package com.solveren.Weather.data.trafficcameras;

/**
 * A traffic camera: its name, position, picture and the site that credits it.
 */
public class Camera {
	private String id;
	private String name;
	private float latitude;
	private float longitude;
	private String attribution;
	private String siteUrl;
	private String imageUrl;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setLatitude(float latitude) {
		this.latitude = latitude;
	}

	public void setLongitude(float longitude) {
		this.longitude = longitude;
	}

	public String getAttribution() {
		return attribution;
	}

	public void setAttribution(String attribution) {
		this.attribution = attribution;
	}

	public void setSiteUrl(String siteUrl) {
		this.siteUrl = siteUrl;
	}

	public String getImageUrl() {
		return imageUrl;
	}

	public void setImageUrl(String imageUrl) {
		this.imageUrl = imageUrl;
	}

	/**
	 * Lists that display items by toString show cameras by their name, or by null when no name was
	 * set.
	 */
	@Override
	public String toString() {
		return name;
	}
}
