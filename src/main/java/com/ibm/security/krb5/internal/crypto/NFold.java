package com.ibm.security.krb5.internal.crypto;

/**
 * The n-fold of RFC 3961 section 5.1: the input, repeated and each copy rotated
 * 13 bits further right, up to the least common multiple of the input and output
 * sizes, then added up in output-sized blocks with end-around carry.
 */
public final class NFold {
    private byte[] input;

    public NFold(String input) {
        this(input.getBytes());
    }

    public NFold(byte[] input) {
        this.input = input;
    }

    public byte[] fold(int bytes) {
        int[] sum = new int[bytes];
        int inputBits = input.length * 8;
        if (inputBits != 0) {
            int lcm = bytes * input.length / gcd(bytes, input.length);
            for (int index = 0; index < lcm; index++) {
                int copy = index / input.length;
                int value = 0;
                for (int bit = 0; bit < 8; bit++) {
                    int position = (index % input.length) * 8 + bit;
                    int source = ((position - 13 * copy) % inputBits + inputBits) % inputBits;
                    int set = (input[source / 8] >> (7 - source % 8)) & 1;
                    value = (value << 1) | set;
                }
                sum[index % bytes] += value;
            }
        }
        // propagate carries from the last byte to the first, the top carry coming round again
        int carry = 0;
        do {
            for (int i = bytes - 1; i >= 0; i--) {
                sum[i] += carry;
                carry = sum[i] >>> 8;
                sum[i] &= 0xff;
            }
        } while (carry != 0);
        byte[] result = new byte[bytes];
        for (int i = 0; i < bytes; i++) {
            result[i] = (byte)sum[i];
        }
        return result;
    }

    private static int gcd(int a, int b) {
        while (b != 0) {
            int rest = a % b;
            a = b;
            b = rest;
        }
        return a;
    }
}
