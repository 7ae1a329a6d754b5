/*
 * Lets the shared credential code ask each mechanism's element for its name, mechanism, lifetimes
 * and usage, and release it when done.
 */
package com.ibm.security.jgss.spi;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.Oid;

/**
 * A mechanism's element of a GSS credential.
 */
public interface GSSCredentialSpi {

    GSSNameSpi getName() throws GSSException;

    /**
     * @return the remaining lifetime in seconds for initiating contexts.
     */
    int getInitLifetime() throws GSSException;

    /**
     * @return the remaining lifetime in seconds for accepting contexts.
     */
    int getAcceptLifetime() throws GSSException;

    /**
     * @return GSSCredential.INITIATE_ONLY, ACCEPT_ONLY or INITIATE_AND_ACCEPT.
     */
    int getUsage();

    Oid getMechanism();

    /**
     * Releases the element's hold on its credentials; Krb5CredElement reports 0 for both lifetimes
     * afterwards.
     */
    void dispose() throws GSSException;
}
