/*
 * Produces strings of at least 20 characters from the clock and SecureRandom, topping up any
 * shorter value with random decimal digits.
 */
package com.dalleria.touchen.onepass.sdk.common;

import java.security.SecureRandom;

public class RandomStringGenerator
implements RandomStringSource {
    @Override
    public synchronized String getTimestampDigits() {
        long seed = 0L;
        try {
            // Sleeping 1 ms inside the synchronized method spaces out successive clock readings.
            // If the sleep is interrupted, seed stays 0 and the result is "0" followed by 19
            // random digits.
            Thread.sleep(1L);
            seed = System.currentTimeMillis();
        }
        catch (InterruptedException interruptedException) {
            // empty catch block
        }
        String val = Long.toString(seed);
        int len = val.length();
        // A 13-digit millisecond time gets 7 random digits appended to reach 20; longer values are
        // never cut.
        while (len < 20) {
            val = val + new SecureRandom().nextInt(10);
            ++len;
        }
        return val;
    }

    @Override
    public String getHexToken() {
        // The hex form of the mixed random long has 1 to 16 uppercase digits, and the padding
        // appends decimal digits, so the tail holds no letters.
        String val = Long.toHexString(new SecureRandom().nextLong() ^ (System.currentTimeMillis() & new SecureRandom().nextLong() | new SecureRandom().nextLong())).toUpperCase();
        int len = val.length();
        while (len < 20) {
            val = val + new SecureRandom().nextInt(10);
            ++len;
        }
        return val;
    }

    @Override
    public String getNumericToken() {
        String val = Long.toString(Math.abs(new SecureRandom().nextLong() ^ (System.currentTimeMillis() & new SecureRandom().nextLong() | new SecureRandom().nextLong())));
        int len = val.length();
        while (len < 20) {
            val = val + new SecureRandom().nextInt(10);
            ++len;
        }
        return val;
    }
}
