/*
 * Pairs an int request id with a GHUtils.PENDING_REQUEST_TYPE value. Both are set in the
 * constructor, and each has a getter and a setter, so a receiver can change either one after
 * construction.
 */
package com.brasario.main.event;

import com.brasario.main.utils.GHUtils;

public class RequestStartedFromPendingQueue {

    private int requestIdentifier;
    private GHUtils.PENDING_REQUEST_TYPE requestTypeIdentifier;


    /**
     * Nothing here checks the type argument, so a null type is stored as given and
     * getRequestTypeIdentifier then returns null.
     */
    public RequestStartedFromPendingQueue(int requestIdentifier, GHUtils.PENDING_REQUEST_TYPE requestTypeIdentifier) {
        this.requestIdentifier = requestIdentifier;
        this.requestTypeIdentifier = requestTypeIdentifier;
    }

    public int getRequestIdentifier() {
        return requestIdentifier;
    }

    public void setRequestIdentifier(int requestIdentifier) {
        this.requestIdentifier = requestIdentifier;
    }

    public GHUtils.PENDING_REQUEST_TYPE getRequestTypeIdentifier() {
        return requestTypeIdentifier;
    }

    public void setRequestTypeIdentifier(GHUtils.PENDING_REQUEST_TYPE requestTypeIdentifier) {
        this.requestTypeIdentifier = requestTypeIdentifier;
    }
}
