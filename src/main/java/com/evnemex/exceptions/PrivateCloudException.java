/*
 * Checked exception that carries only a message and no cause.
 */
package com.evnemex.exceptions;

public class PrivateCloudException extends Exception {
    public PrivateCloudException(String message) {
        super(message);
    }
}
