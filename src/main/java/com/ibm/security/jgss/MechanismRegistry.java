/*
 * Resolves mechanism Oids to factories through an ordered list of provider entries, each either
 * limited to one mechanism or open to every mechanism its properties declare. The constructor
 * seeds the Kerberos provider as an open entry; later entries go before or after it. getMechs
 * lists Oids in entry order without duplicates, and its first Oid is the default used across the
 * package. getMechFactory picks the first entry that declares a mechanism and loads its factory
 * class once, caching it by class name.
 */
package com.ibm.security.jgss;

import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.jgss.mech.krb5.Krb5MechFactory;
import com.ibm.security.jgss.spi.MechanismFactory;

import java.security.Provider;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.Oid;

/**
 * Keeps the providers of mechanisms in the order they were added, and the
 * mechanism factories they declare. A provider declares a mechanism by
 * the property GSSManagerImpl.GSS_PROVIDER_PROPERTY_PREFIX + mechanism Oid,
 * whose value is the class name of the mechanism's factory.
 */
class MechanismRegistry {

    private static final Debug debug = new Debug();

    // entries of {Provider, Oid or null for all it declares}, in order
    private final LinkedList entries = new LinkedList();

    // factories made so far, by class name
    private final HashMap factories = new HashMap();

    MechanismRegistry() throws GSSException {
        // Added as an open entry, so every mechanism the Kerberos provider declares is listed, and
        // providers added at the front override it.
        addProviderAtEnd(Krb5MechFactory.getMechProvider(), null);
    }

    void addProviderAtFront(Provider provider, Oid mech) throws GSSException {
        entries.addFirst(entry(provider, mech));
    }

    void addProviderAtEnd(Provider provider, Oid mech) throws GSSException {
        entries.addLast(entry(provider, mech));
    }

    private static Object[] entry(Provider provider, Oid mech) throws GSSException {
        // A limited entry must be declared by its provider, else BAD_MECH; open entries are not
        // checked.
        if (mech != null && provider.getProperty(GSSManagerImpl.GSS_PROVIDER_PROPERTY_PREFIX + mech) == null) {
            I18NException.throwGSSException(GSSException.BAD_MECH, 0, "mechNotDeclared",
                    new Object[] { provider.getName(), mech });
        }
        return new Object[] { provider, mech };
    }

    /**
     * @return the mechanisms of all the providers, in the providers' order.
     */
    Oid[] getMechs() {
        ArrayList mechs = new ArrayList();
        for (Iterator it = entries.iterator(); it.hasNext(); ) {
            Object[] entry = (Object[])it.next();
            // A limited entry contributes only its one mechanism, whatever else its provider
            // declares.
            if (entry[1] != null) {
                if (!mechs.contains(entry[1])) {
                    mechs.add(entry[1]);
                }
                continue;
            }
            for (Iterator keys = ((Provider)entry[0]).keySet().iterator(); keys.hasNext(); ) {
                Object key = keys.next();
                // Non-String keys become an empty name, which the prefix test skips.
                String name = key instanceof String ? (String)key : "";
                if (!name.startsWith(GSSManagerImpl.GSS_PROVIDER_PROPERTY_PREFIX)) {
                    continue;
                }
                try {
                    // Within one provider, mechanisms follow the provider's key set iteration
                    // order; suffixes that do not parse as an Oid are ignored.
                    Oid mech = new Oid(name.substring(GSSManagerImpl.GSS_PROVIDER_PROPERTY_PREFIX_LEN));
                    if (!mechs.contains(mech)) {
                        mechs.add(mech);
                    }
                } catch (GSSException notAnOid) {
                    // another property of the provider
                }
            }
        }
        return (Oid[])mechs.toArray(new Oid[mechs.size()]);
    }

    /**
     * @return the mechanisms that support the name type.
     */
    Oid[] getMechsForName(Oid nameType) {
        Oid[] mechs = getMechs();
        ArrayList result = new ArrayList();
        for (int i = 0; i < mechs.length; i++) {
            // Mechanisms whose factory cannot be loaded are left out.
            MechanismFactory factory = getMechFactory(mechs[i]);
            if (factory != null && contains(factory.getNameTypes(), nameType)) {
                result.add(mechs[i]);
            }
        }
        return (Oid[])result.toArray(new Oid[result.size()]);
    }

    private static boolean contains(Oid[] oids, Oid oid) {
        for (int i = 0; i < oids.length; i++) {
            if (oid.equals(oids[i])) {
                return true;
            }
        }
        return false;
    }

    /**
     * @return the name types of the mechanism.
     */
    Oid[] getNamesForMech(Oid mech) throws GSSException {
        MechanismFactory factory = getMechFactory(mech);
        if (factory == null) {
            // Thrown both when no provider declares the mechanism and when its factory fails to
            // load.
            I18NException.throwGSSException(GSSException.BAD_MECH, 0, "mechNotSupported",
                    new Object[] { mech });
        }
        return factory.getNameTypes();
    }

    /**
     * @return the factory of the first provider that declares the
     * mechanism, null where none does. A null mechanism is the default one,
     * the first of getMechs().
     */
    synchronized MechanismFactory getMechFactory(Oid mech) {
        // Marked synchronized because the factory cache below is filled on demand.
        if (mech == null) {
            Oid[] mechs = getMechs();
            if (mechs.length == 0) {
                return null;
            }
            mech = mechs[0];
        }
        for (Iterator it = entries.iterator(); it.hasNext(); ) {
            Object[] entry = (Object[])it.next();
            String className = ((Provider)entry[0]).getProperty(
                    GSSManagerImpl.GSS_PROVIDER_PROPERTY_PREFIX + mech);
            // Skips entries limited to another mechanism, or whose provider does not declare this
            // one.
            if ((entry[1] != null && !mech.equals(entry[1])) || className == null) {
                continue;
            }
            // Two providers naming the same class share one factory instance.
            MechanismFactory factory = (MechanismFactory)factories.get(className);
            if (factory == null) {
                try {
                    factory = (MechanismFactory)Class.forName(className).newInstance();
                } catch (Exception e) {
                    // A class that cannot be loaded or instantiated is logged, and the search
                    // continues with the next provider, which may declare the mechanism too.
                    debug.out(Debug.OPTS_CAT_PROVIDER, e.toString());
                    continue;
                }
                factories.put(className, factory);
            }
            return factory;
        }
        return null;
    }
}
