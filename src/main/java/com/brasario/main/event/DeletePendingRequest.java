/*
 * Carries a request id, passed to the constructor and kept as a public field.
 */
package com.brasario.main.event;

public class DeletePendingRequest {
    public int requestId;

    public DeletePendingRequest(int requestId) {
        this.requestId = requestId;
    }
}
