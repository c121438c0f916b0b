package com.bytedance.msdk.api;

/**
 * Stand-in for the Pangle mediation SDK's ad error, which no package registry serves.
 */
public class AdError {
    public final int code;
    public final String message;

    public AdError(int code, String message) {
        this.code = code;
        this.message = message;
    }

    @Override
    public String toString() {
        return "AdError{code=" + code + ", message='" + message + "'}";
    }
}
