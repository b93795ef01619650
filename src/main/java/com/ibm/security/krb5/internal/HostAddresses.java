package com.ibm.security.krb5.internal;

import java.net.InetAddress;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * The client addresses of a request or a ticket.
 */
public class HostAddresses {
    private Set<InetAddress> addresses;

    public HostAddresses(InetAddress[] addresses) {
        this.addresses = new HashSet<InetAddress>(Arrays.asList(addresses));
    }

    /**
     * True when both hold the same addresses.
     */
    @Override
    public boolean equals(Object other) {
        return other instanceof HostAddresses && addresses.equals(((HostAddresses)other).addresses);
    }

    @Override
    public int hashCode() {
        return addresses.hashCode();
    }
}
