/*
 * Immutable event carrying one int result, fixed at construction.
 */
package com.fennovan.event;

public class PermissionResultEvent {

    public final int result;

    public PermissionResultEvent(int result) {
        this.result = result;
    }
}
