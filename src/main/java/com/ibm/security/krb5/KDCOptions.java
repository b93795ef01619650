package com.ibm.security.krb5;

import java.util.BitSet;

/**
 * The options of a KDC request, set and read by their RFC 4120 bit numbers
 * (1 forwardable ... 8 renewable, 27 renewable-ok).
 */
public class KDCOptions extends BitSet {
    private static final long serialVersionUID = 1L;
}
