package com.brasario.main.event;

import java.util.Date;

//responseid for the sent message
public class ResponseSent {
	/**
	 * Plain public fields with no checks; the ints stay 0 and createdAt stays null until assigned.
	 */
	public ResponseSent(){
		
	}
	public int cResponseId;
	public int reponseId;
	public int requestId;
	public Date createdAt;
}
