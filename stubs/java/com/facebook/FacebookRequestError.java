/*
 * Stand-in for com.facebook.FacebookRequestError of the Facebook Android SDK 3.x: the error a
 * Graph call answered with (its "error" object or an HTTP error status), or the exception that
 * kept it from being answered.
 */
package com.facebook;

import org.json.JSONObject;

/**
 * This stub has no getters, unlike the SDK class, whose getErrorCode(), getErrorMessage() and
 * getException() read these fields; here only toString() shows them.
 */
public final class FacebookRequestError {

    public static final int INVALID_ERROR_CODE = -1;
    public static final int INVALID_HTTP_STATUS_CODE = -1;

    private final int requestStatusCode;
    private final int errorCode;
    private final String errorType;
    private final String errorMessage;
    private final Exception exception;

    FacebookRequestError(int requestStatusCode, int errorCode, String errorType,
            String errorMessage, Exception exception) {
        this.requestStatusCode = requestStatusCode;
        this.errorCode = errorCode;
        this.errorType = errorType;
        this.errorMessage = errorMessage != null ? errorMessage
                : (exception != null ? exception.getMessage() : null);
        this.exception = exception;
    }

    /** Reads a Graph error object: {"message": ..., "type": ..., "code": ...}. */
    static FacebookRequestError fromGraphError(int requestStatusCode, JSONObject error) {
        if (error == null) {
            return new FacebookRequestError(requestStatusCode, INVALID_ERROR_CODE, null, null, null);
        }
        return new FacebookRequestError(requestStatusCode,
                error.optInt("code", INVALID_ERROR_CODE),
                error.optString("type", null), error.optString("message", null), null);
    }

    @Override
    public String toString() {
        return "{HttpStatus: " + requestStatusCode + ", errorCode: " + errorCode
                + ", errorType: " + errorType + ", errorMessage: " + errorMessage
                + (exception != null ? ", exception: " + exception : "") + "}";
    }
}
