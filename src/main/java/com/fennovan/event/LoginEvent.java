/*
 * Immutable event object carrying one message string, fixed at construction.
 */
package com.fennovan.event;

public class LoginEvent {

    public final String message;

    public LoginEvent(String message) {
        this.message = message;
    }
}
