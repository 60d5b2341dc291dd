/* Stand-in for Google Play services' ApiException: a failed call with its status code. */
package com.google.android.gms.common.api;

public class ApiException extends Exception {

    /** The message is "<statusCode>: ", as callers compare it (e.g. "4: "). */
    public ApiException(int statusCode) {
        super(statusCode + ": ");
    }
}
