/*
 * SHA-256 and Base64 helpers for pin values, plus an equality check whose running time depends
 * only on array length.
 */
package org.dalvato.jammervpn;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;

/**
 * SHA-256 pin helpers with a fixed-time compare.
 */
final class SpkiPin {

    private SpkiPin() {}

    static byte[] sha256(byte[] data) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(data);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException("SHA-256 unavailable", e);
        }
    }

    static String sha256Base64(byte[] der) {
        return Base64.getEncoder().encodeToString(sha256(der));
    }

    /** Constant-time byte-array equality for pin compares. */
    static boolean fixedTimeEquals(byte[] a, byte[] b) {
        // A null array or a length mismatch returns false at once; equal lengths always scan every
        // byte.
        if (a == null || b == null || a.length != b.length) {
            return false;
        }
        int diff = 0;
        for (int i = 0; i < a.length; i++) {
            // Each differing byte leaves non-zero bits in diff, so there is no early exit on the
            // first mismatch.
            diff |= a[i] ^ b[i];
        }
        return diff == 0;
    }

    static byte[] decodeBase64Pin(String base64) {
        // Base64.Decoder.decode throws IllegalArgumentException on invalid input.
        return Base64.getDecoder().decode(base64);
    }
}
