/*
 * Holds one request id in a public int field, zero until set.
 */
package com.brasario.main.event;

public class PrivacySent {
    public int requestId;
}
