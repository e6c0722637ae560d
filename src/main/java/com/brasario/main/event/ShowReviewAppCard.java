/*
 * Event carrying one boolean, show, for whether the card appears.
 */
package com.brasario.main.event;

public class ShowReviewAppCard {
	public boolean show;
}
