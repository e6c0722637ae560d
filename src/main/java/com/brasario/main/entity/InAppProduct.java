package com.brasario.main.entity;

/**
 * A points pack sold through in-app billing. id is the store's product id.
 */
public class InAppProduct {
	private String id;
	private String description;
	private String imageHash;
	private int points;
	private String title;
	/**
	 * 1-based position in the shown list.
	 */
	private int index;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getImageHash() {
		return imageHash;
	}

	public void setImageHash(String imageHash) {
		this.imageHash = imageHash;
	}

	public int getPoints() {
		return points;
	}

	public void setPoints(int points) {
		this.points = points;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public int getIndex() {
		return index;
	}

	public void setIndex(int index) {
		this.index = index;
	}
}
