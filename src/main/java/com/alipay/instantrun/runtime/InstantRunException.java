package com.alipay.instantrun.runtime;

/**
 * Unchecked failure of the instant run framework.
 */
public class InstantRunException extends RuntimeException {

    public InstantRunException(String message) {
        super(message);
    }

    /**
     * Keeps the cause, so its stack trace is logged with the failure.
     */
    public InstantRunException(String message, Throwable cause) {
        super(message, cause);
    }
}
