/*
 * Checked exception carrying the message of a failed Base64 decode.
 */
package com.cytedor.util;

public final class Base64DecodingException extends Exception {
    public Base64DecodingException(String message) {
        super(message);
    }

    private static final long serialVersionUID = 1L;
}
