package com.alipay.dexpatch.exception;

/**
 * Unchecked failure of a dex patch step.
 */
public class DPException extends RuntimeException {

    public DPException(String message) {
        super(message);
    }

    /**
     * Keeps the cause for the stack trace, as installDexes does with the first IOException.
     */
    public DPException(String message, Throwable cause) {
        super(message, cause);
    }
}
