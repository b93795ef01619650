/*
 * The view of a name that one GSS mechanism gives the caller: its text and text type, exported
 * form, mechanism, provider, comparison and anonymity.
 */
package com.ibm.security.jgss.spi;

import java.security.Provider;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.Oid;

/**
 * A name as one GSS mechanism holds it.
 */
public interface GSSNameSpi {

    Provider getProvider();

    boolean equals(GSSNameSpi other) throws GSSException;

    byte[] export() throws GSSException;

    Oid getMechanism();

    String toString();

    Oid getStringNameType();

    boolean isAnonymousName();
}
