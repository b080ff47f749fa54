// Stand-in for the TapTap SDK (its services cannot be reached here): an error that a call reports.
package com.tapsdk.bootstrap.exceptions;

public class TapError extends Exception {
    public TapError(String message) {
        super(message);
    }
}
