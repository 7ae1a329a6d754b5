/*
 * The contract by which a mechanism plugs in. Given a name, a credential or a context request, the
 * factory returns that mechanism's element, and the shared code then holds the element through the
 * spi interfaces.
 */
package com.ibm.security.jgss.spi;

import org.ietf.jgss.GSSContext;
import org.ietf.jgss.GSSException;
import org.ietf.jgss.Oid;

/**
 * Makes the elements of one mechanism: names, credentials and contexts.
 * A provider declares a factory by the property
 * GSSManagerImpl.GSS_PROVIDER_PROPERTY_PREFIX + mechanism Oid, whose value
 * is the factory's class name; the class has a public no-argument constructor.
 */
public interface MechanismFactory {

    /**
     * @return the name types the mechanism supports.
     */
    Oid[] getNameTypes();

    GSSNameSpi getNameElement(String nameStr, Oid nameType) throws GSSException;

    GSSNameSpi getNameElement(byte[] name, Oid nameType) throws GSSException;

    GSSCredentialSpi getCredentialElement(GSSNameSpi name, int initLifetime,
                                          int acceptLifetime, int usage) throws GSSException;

    /**
     * Four ways to make a context: toward a peer name with a credential and lifetime, from a
     * credential alone, from a credential and an existing GSSContext, or from exported context
     * bytes.
     */
    GSSContextSpi getMechanismContext(GSSNameSpi peer, GSSCredentialSpi myCred, int lifetime)
            throws GSSException;

    GSSContextSpi getMechanismContext(GSSCredentialSpi myCred) throws GSSException;

    GSSContextSpi getMechanismContext(GSSCredentialSpi impersonateCred, GSSContext context)
            throws GSSException;

    GSSContextSpi getMechanismContext(byte[] exportedContext) throws GSSException;
}
