/*
 * The view the shared name code has of one mechanism's form of a name.
 */
package com.ibm.security.jgss.spi;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.Oid;

/**
 * A mechanism's element of a GSS name: the name as that mechanism holds it.
 */
public interface GSSNameSpi {

    /**
     * An overload, not an override of Object.equals: only arguments typed as GSSNameSpi select it,
     * and it may throw GSSException.
     */
    boolean equals(GSSNameSpi name) throws GSSException;

    /**
     * @return the mechanism's part of the exported name token.
     */
    byte[] export() throws GSSException;

    Oid getMechanism();

    Oid getStringNameType();

    boolean isAnonymousName();
}
