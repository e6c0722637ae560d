/*
 * Event carrying only a requestId, assigned after the empty constructor runs.
 */
package com.brasario.main.event;

public class SoundAlertTimeSent {
	
	public int requestId;
	public SoundAlertTimeSent(){
		//Default constructor
	}

}
