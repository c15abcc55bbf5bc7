/*
 * Creates random six-digit group passwords.
 */
package com.talraro.unitelavie.service.security;

import java.security.SecureRandom;
import java.util.Locale;

/**
 * Makes group passwords.
 */
public class SecretKeyGenerator {

    private static final SecureRandom RANDOM = new SecureRandom();

    private SecretKeyGenerator() {
        // blank
    }

    /**
     * A random 6-digit code, zero-padded, e.g. "042817".
     */
    public static String create() {
        // nextInt gives 0 to 999999, and Locale.US keeps the digits ASCII; for example, 42 becomes
        // "000042".
        return String.format(Locale.US, "%06d", RANDOM.nextInt(1_000_000));
    }
}
