/*
 * A static-only helper with a private constructor. sha256 encodes the text as UTF-8, digests it
 * and returns 64 lowercase hex characters.
 */
package calriria.utils;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;

/**
 * Hashing used by the licence checks.
 */
public final class SecurityUtils {

    private SecurityUtils() {}

    // Lowercase hex SHA-256 of the text
    public static String sha256(String text) {
        try {
            // Every Java platform must provide SHA-256, so the checked exception is rethrown as an
            // unchecked one instead of being declared.
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            return HexFormat.of().formatHex(digest.digest(text.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
