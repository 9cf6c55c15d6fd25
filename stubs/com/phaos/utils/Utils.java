// Stand-in for the com.phaos crypto toolkit, written over Bouncy Castle and the JDK.
package com.phaos.utils;

import java.util.Base64;

/**
 * Base64 helpers, over java.util.Base64.
 */
public class Utils {
    private Utils() {
    }

    /**
     * With lines true the text is cut into 64-character lines, each ending in "\n" (the last one
     * too); otherwise it is one line without a line break.
     */
    public static String toBase64(byte[] data, boolean lines) {
        if (!lines) {
            return Base64.getEncoder().encodeToString(data);
        }
        String text = Base64.getMimeEncoder(64, new byte[] { '\n' }).encodeToString(data);
        return text.isEmpty() ? text : text + "\n";
    }

    /** Decodes base64 text; line breaks and other whitespace are skipped. */
    public static byte[] fromBase64(String text) {
        return Base64.getMimeDecoder().decode(text);
    }
}
