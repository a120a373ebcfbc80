/*
 * Stand-in for com.facebook.HttpMethod of the Facebook Android SDK 3.x: the HTTP method a
 * Graph request is sent with.
 */
package com.facebook;

public enum HttpMethod {
    GET,
    POST,
    DELETE,
}
