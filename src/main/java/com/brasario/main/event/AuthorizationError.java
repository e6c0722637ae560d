/*
 * Has no fields or logic; an instance carries nothing beyond its own type.
 */
package com.brasario.main.event;

public class AuthorizationError {

    public AuthorizationError() {
    }
}
