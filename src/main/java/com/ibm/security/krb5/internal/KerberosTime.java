package com.ibm.security.krb5.internal;

/**
 * A Kerberos time, in milliseconds since the epoch; zero stands for no time.
 */
public class KerberosTime {
    private static final long CLOCK_SKEW = 5 * 60 * 1000L;

    private long time;

    public KerberosTime(long time) {
        this.time = time;
    }

    public boolean isZero() {
        return time == 0;
    }

    /**
     * True when this time lies within the clock skew of now.
     */
    public boolean inClockSkew() {
        return Math.abs(time - System.currentTimeMillis()) <= CLOCK_SKEW;
    }

    public boolean greaterThan(KerberosTime other) {
        return time > other.time;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof KerberosTime && time == ((KerberosTime)other).time;
    }

    @Override
    public int hashCode() {
        return (int)(time ^ (time >>> 32));
    }
}
