/*
 * Stand-in for the Facebook Audience Network ad service (not rebuilt): an ad error, b() its message.
 */
package com.facebook.ads;

public class AdError {
    private final String message;

    public AdError(String message) {
        this.message = message;
    }

    public String b() {
        return message;
    }
}
