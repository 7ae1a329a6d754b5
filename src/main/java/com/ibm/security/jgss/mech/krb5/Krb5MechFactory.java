/*
 * Supplies Kerberos v5 names and credential elements by delegating to Krb5GssName and
 * Krb5CredElement. It declares itself through a Provider that is built once, at class
 * initialization. Every context request ends in GSSException.UNAVAILABLE, so this mechanism can
 * name principals and pick up credentials but cannot establish or import a security context.
 */
package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.jgss.GSSManagerImpl;
import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.jgss.spi.GSSContextSpi;
import com.ibm.security.jgss.spi.GSSCredentialSpi;
import com.ibm.security.jgss.spi.GSSNameSpi;
import com.ibm.security.jgss.spi.MechanismFactory;

import java.security.Provider;

import org.ietf.jgss.GSSContext;
import org.ietf.jgss.GSSException;
import org.ietf.jgss.Oid;

/**
 * The factory of the Kerberos v5 mechanism's names, credentials and contexts.
 */
public final class Krb5MechFactory implements MechanismFactory {

    /**
     * An anonymous Provider subclass whose instance initializer fills in its single property while
     * it is being created, during class initialization.
     */
    private static final Provider provider = new Provider(Krb5MechFactory.class.getName(), 1.0,
            "Kerberos v5 GSS-API mechanism") {
        private static final long serialVersionUID = 1L;
        {
            // With no Kerberos Oid defined, the provider stays empty and declares no factory.
            // Otherwise the property key is the prefix followed by the Oid's dotted string, and
            // the value is this class's name, which is the form MechanismFactory expects.
            if (getMechOid() != null) {
                put(GSSManagerImpl.GSS_PROVIDER_PROPERTY_PREFIX + getMechOid(), Krb5MechFactory.class.getName());
            }
        }
    };

    public Krb5MechFactory() {
    }

    /**
     * @return the Oid of the Kerberos v5 mechanism.
     */
    public static Oid getMechOid() {
        return GSSManagerImpl.MECH_TYPE_KRB5;
    }

    /**
     * @return the library's own provider, which declares this factory
     * under getMechOid().
     */
    public static Provider getMechProvider() {
        return provider;
    }

    public Oid[] getNameTypes() {
        return Krb5GssName.getNameTypes();
    }

    public GSSNameSpi getNameElement(String nameStr, Oid nameType) throws GSSException {
        return new Krb5GssName(nameStr, nameType);
    }

    public GSSNameSpi getNameElement(byte[] name, Oid nameType) throws GSSException {
        return new Krb5GssName(name, nameType);
    }

    public GSSCredentialSpi getCredentialElement(GSSNameSpi name, int initLifetime,
                                                 int acceptLifetime, int usage) throws GSSException {
        // The name must be a Krb5GssName or null; any other element type fails the cast with a
        // ClassCastException.
        return new Krb5CredElement((Krb5GssName)name, initLifetime, acceptLifetime, usage);
    }

    // The Kerberos context is not part of this library.

    public GSSContextSpi getMechanismContext(GSSNameSpi peer, GSSCredentialSpi myCred, int lifetime)
            throws GSSException {
        // All four context overloads go to unavailable(), which ignores the arguments and reports
        // GSSException.UNAVAILABLE under the message key krb5ContextUnavailable.
        return unavailable();
    }

    public GSSContextSpi getMechanismContext(GSSCredentialSpi myCred) throws GSSException {
        return unavailable();
    }

    public GSSContextSpi getMechanismContext(GSSCredentialSpi impersonateCred, GSSContext context)
            throws GSSException {
        return unavailable();
    }

    public GSSContextSpi getMechanismContext(byte[] exportedContext) throws GSSException {
        return unavailable();
    }

    private static GSSContextSpi unavailable() throws GSSException {
        I18NException.throwGSSException(GSSException.UNAVAILABLE, 0, "krb5ContextUnavailable");
        return null;
    }
}
