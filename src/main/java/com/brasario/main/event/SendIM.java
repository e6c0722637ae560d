package com.brasario.main.event;

/**
 * Event for sending a new text message.
 * 
 */
public class SendIM{
	/**
	 * @uml.property  name="toUser"
	 */
	public int toUser;
	/**
	 * @uml.property  name="fromUser"
	 */
	public int fromUser;
	/**
	 * @uml.property  name="message"
	 */
	public String message;
}
