/*
 * Decodes standard Base64 through android.util.Base64, turning its IllegalArgumentException for
 * bad input into the checked Base64DecodingException.
 */
package com.cytedor.util;

public final class Base64 {
    public static byte[] decode(String s) throws Base64DecodingException {
        try {
            return android.util.Base64.decode(s, android.util.Base64.DEFAULT);
        } catch (IllegalArgumentException e) {
            throw new Base64DecodingException(e.getMessage());
        }
    }
}
