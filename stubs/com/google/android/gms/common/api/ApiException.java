// Stand-in for Google Play services' API failure, carrying its status code in its message.
package com.google.android.gms.common.api;

public class ApiException extends Exception {
    public ApiException(int statusCode) {
        super(statusCode + ": sign-in failed");
    }
}
