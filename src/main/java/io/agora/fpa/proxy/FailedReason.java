/*
 * Wraps the reason code handed to failure callbacks; only package code can create one.
 */
package io.agora.fpa.proxy;

public final class FailedReason {
    /**
     * Reason code as the native side reports it.
     */
    public final int code;

    private FailedReason(int code) {
        this.code = code;
    }

    static FailedReason create(int code) {
        return new FailedReason(code);
    }
}
