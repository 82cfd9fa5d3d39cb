// Stand-in for the host's string utilities: only the members the plug-in calls.
package com.obmevan.cattura_commons.utilities;

import java.security.SecureRandom;

public final class StringUtilities {
    private static final SecureRandom RANDOM = new SecureRandom();

    private StringUtilities() {
    }

    public static String createRandomString(int length, String alphabet) {
        StringBuilder builder = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            builder.append(alphabet.charAt(RANDOM.nextInt(alphabet.length())));
        }
        return builder.toString();
    }

    /** Keeps letters, digits, "-" and "_"; every other character becomes "_". */
    public static String createSafeID(String id) {
        return id.replaceAll("[^A-Za-z0-9_-]", "_");
    }
}
