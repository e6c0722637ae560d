package com.brasario.main.entity;

/**
 * A named group of the user's contacts, as the server lists them.
 */
public class Circle {
	private int circleId;
	private String circleName;

	public void setCircleId(int circleId) {
		this.circleId = circleId;
	}

	public void setCircleName(String circleName) {
		this.circleName = circleName;
	}
}
