/*
 * Keeps one mechanism credential per Oid in insertion order, so getMechs and the no-argument
 * getName follow the order in which elements were added. Every constructor but the single-element
 * one builds through add, which resolves a default mechanism, canonicalizes the name to it and
 * asks the manager for the element. GSSContextImpl reaches elements through element(Oid).
 * Lifetimes and usage combine over all elements.
 */
package com.ibm.security.jgss;

import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.jgss.spi.GSSCredentialSpi;
import com.ibm.security.jgss.spi.GSSNameSpi;

import java.util.Iterator;
import java.util.LinkedHashMap;

import org.ietf.jgss.GSSCredential;
import org.ietf.jgss.GSSException;
import org.ietf.jgss.GSSName;
import org.ietf.jgss.Oid;

/**
 * This class implements the GSS-API GSSCredential interface: one element
 * for each mechanism, keyed by the mechanism's Oid.
 */
public class GSSCredentialImpl implements GSSCredential {

    private final GSSManagerImpl manager;
    // mechanism Oid -> GSSCredentialSpi
    final LinkedHashMap elements = new LinkedHashMap();

    /**
     * The default credential has no name, the default lifetime and the default mechanism.
     */
    GSSCredentialImpl(GSSManagerImpl manager, int usage) throws GSSException {
        this(manager, null, GSSCredential.DEFAULT_LIFETIME, (Oid)null, usage);
    }

    GSSCredentialImpl(GSSManagerImpl manager, GSSName name, int lifetime, Oid mech, int usage)
            throws GSSException {
        this(manager, name, lifetime, new Oid[] { mech }, usage);
    }

    GSSCredentialImpl(GSSManagerImpl manager, GSSName name, int lifetime, Oid[] mechs, int usage)
            throws GSSException {
        this.manager = manager;
        if (mechs == null) {
            // A null array stands for one entry, the default mechanism. A repeated Oid in the
            // array makes add throw DUPLICATE_ELEMENT partway through.
            mechs = new Oid[] { null };
        }
        for (int i = 0; i < mechs.length; i++) {
            add(name, lifetime, lifetime, mechs[i], usage);
        }
    }

    GSSCredentialImpl(GSSManagerImpl manager, GSSCredentialSpi element) {
        this.manager = manager;
        // Keyed by the element's own mechanism, so no default lookup or canonicalization happens.
        elements.put(element.getMechanism(), element);
    }

    public void add(GSSName name, int initLifetime, int acceptLifetime, Oid mech, int usage)
            throws GSSException {
        // A null mechanism is resolved before the duplicate check, so adding null twice is also a
        // duplicate.
        mech = GSSNameImpl.defaultMech(manager, mech);
        if (elements.containsKey(mech)) {
            I18NException.throwGSSException(GSSException.DUPLICATE_ELEMENT, 0, "duplicateElement",
                    new Object[] { mech });
        }
        // A null name is passed on as null, and otherwise the name is bound to this mechanism
        // first.
        GSSNameSpi nameElement = name == null ? null : ((GSSNameImpl)name.canonicalize(mech)).element;
        // The lifetime for the unused direction is sent as 0; for example, ACCEPT_ONLY with
        // initLifetime 300 passes 0 for initiation.
        elements.put(mech, manager.createMechCredential(nameElement,
                usage == ACCEPT_ONLY ? 0 : initLifetime,
                usage == INITIATE_ONLY ? 0 : acceptLifetime, usage, mech));
    }

    GSSCredentialSpi element(Oid mech) throws GSSException {
        GSSCredentialSpi element = (GSSCredentialSpi)elements.get(mech);
        // Throws BAD_MECH for an unknown mechanism, and for every mechanism after dispose empties
        // the map.
        if (element == null) {
            I18NException.throwGSSException(GSSException.BAD_MECH, 0, "mechNotSupported",
                    new Object[] { mech });
        }
        return element;
    }

    public void dispose() throws GSSException {
        for (Iterator it = elements.values().iterator(); it.hasNext(); ) {
            ((GSSCredentialSpi)it.next()).dispose();
        }
        // Clearing leaves no elements, so later element lookups throw BAD_MECH.
        elements.clear();
    }

    public GSSName getName() throws GSSException {
        return getName(getMechs()[0]);
    }

    public GSSName getName(Oid mech) throws GSSException {
        return new GSSNameImpl(manager, element(mech).getName(), mech);
    }

    /**
     * @return the least remaining lifetime of the elements, for the uses they have.
     */
    public int getRemainingLifetime() throws GSSException {
        // Starting at INDEFINITE_LIFETIME means an empty credential reports it. Example: A is
        // INITIATE_ONLY with 300, and B is both with init 600 and accept 100; the result is 100.
        int lifetime = INDEFINITE_LIFETIME;
        for (Iterator it = elements.keySet().iterator(); it.hasNext(); ) {
            Oid mech = (Oid)it.next();
            int usage = getUsage(mech);
            if (usage != ACCEPT_ONLY) {
                lifetime = Math.min(lifetime, getRemainingInitLifetime(mech));
            }
            if (usage != INITIATE_ONLY) {
                lifetime = Math.min(lifetime, getRemainingAcceptLifetime(mech));
            }
        }
        return lifetime;
    }

    public int getRemainingInitLifetime(Oid mech) throws GSSException {
        return element(mech).getInitLifetime();
    }

    public int getRemainingAcceptLifetime(Oid mech) throws GSSException {
        return element(mech).getAcceptLifetime();
    }

    /**
     * @return the uses that the elements together allow.
     */
    public int getUsage() throws GSSException {
        boolean initiate = false;
        boolean accept = false;
        for (Iterator it = elements.keySet().iterator(); it.hasNext(); ) {
            int usage = getUsage((Oid)it.next());
            // An element counts toward initiate unless it is accept-only, and toward accept unless
            // it is initiate-only.
            initiate |= usage != ACCEPT_ONLY;
            accept |= usage != INITIATE_ONLY;
        }
        // One INITIATE_ONLY and one ACCEPT_ONLY element together give INITIATE_AND_ACCEPT, while
        // no elements give ACCEPT_ONLY.
        return initiate && accept ? INITIATE_AND_ACCEPT : initiate ? INITIATE_ONLY : ACCEPT_ONLY;
    }

    public int getUsage(Oid mech) throws GSSException {
        return element(mech).getUsage();
    }

    public Oid[] getMechs() throws GSSException {
        return (Oid[])elements.keySet().toArray(new Oid[elements.size()]);
    }

    /**
     * Credentials are equal when they have the same mechanisms and the same
     * name in each.
     */
    @Override
    public boolean equals(Object other) {
        // Mechanism sets are compared first, so each getName lookup below finds an element on both
        // sides.
        if (!(other instanceof GSSCredentialImpl)
                || !elements.keySet().equals(((GSSCredentialImpl)other).elements.keySet())) {
            return false;
        }
        try {
            for (Iterator it = elements.keySet().iterator(); it.hasNext(); ) {
                Oid mech = (Oid)it.next();
                if (!getName(mech).equals(((GSSCredentialImpl)other).getName(mech))) {
                    return false;
                }
            }
            return true;
        } catch (GSSException e) {
            // Any failure while fetching names counts as unequal.
            return false;
        }
    }

    @Override
    public int hashCode() {
        // Uses only the key set, which equal credentials share, so this agrees with equals.
        return elements.keySet().hashCode();
    }
}
