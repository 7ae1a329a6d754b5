/*
 * Checks GSSManagerImpl's mechanism registry and name handling through throwaway Providers that
 * map the provider property prefix plus an Oid to the Kerberos factory class. MECH and OTHER are
 * two such Oids, and manager() builds the fixture that the other test classes share. The tests
 * cover provider order, BAD_MECH for unknown Oids, and names going from plain to mechanism names
 * and through the export token and back.
 */
package com.ibm.security.jgss;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ibm.security.jgss.mech.krb5.Krb5MechFactory;

import java.security.Provider;
import java.util.Arrays;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.GSSName;
import org.ietf.jgss.Oid;
import org.junit.Test;

public class GSSManagerImplTest {

    static final Oid MECH = oid("1.3.6.1.4.1.32473.7");
    static final Oid OTHER = oid("1.3.6.1.4.1.32473.8");

    /**
     * Turns Oid's checked GSSException into an unchecked one so that the constants can be set in
     * static initializers.
     */
    static Oid oid(String s) {
        try {
            return new Oid(s);
        } catch (GSSException e) {
            throw new IllegalStateException(e);
        }
    }

    static Provider provider(Oid... mechs) {
        // Provider's constructor is protected, hence the empty anonymous subclass; putting the Oid
        // list in the name gives each provider its own name.
        Provider p = new Provider("Test" + Arrays.asList(mechs), 1.0, "test") {
        };
        for (Oid mech : mechs) {
            // The key is the prefix joined to the Oid's string form.
            p.put(GSSManagerImpl.GSS_PROVIDER_PROPERTY_PREFIX + mech, Krb5MechFactory.class.getName());
        }
        return p;
    }

    /** A manager with the Kerberos factory registered under MECH, then OTHER. */
    static GSSManagerImpl manager() throws GSSException {
        GSSManagerImpl manager = new GSSManagerImpl();
        // Providers added at the end keep their order, so MECH is the default mechanism.
        manager.addProviderAtEnd(provider(MECH), null);
        manager.addProviderAtEnd(provider(OTHER), null);
        return manager;
    }

    @Test
    public void registryKeepsTheProvidersOrder() throws Exception {
        GSSManagerImpl manager = new GSSManagerImpl();
        // the Kerberos mechanism's own Oid is hidden, so nothing is there by default
        assertEquals(0, manager.getMechs().length);
        manager.addProviderAtEnd(provider(MECH), null);
        // Adding at the front for OTHER puts OTHER before MECH, and MECH, offered by both
        // providers, is listed only once.
        manager.addProviderAtFront(provider(MECH, OTHER), OTHER);
        assertArrayEquals(new Oid[] { OTHER, MECH }, manager.getMechs());
        assertArrayEquals(new Oid[] { OTHER, MECH }, manager.getMechsForName(GSSName.NT_USER_NAME));
        // A name type no mechanism supports gives an empty array, not an error.
        assertEquals(0, manager.getMechsForName(oid("1.2.3")).length);
        assertTrue(Arrays.asList(manager.getNamesForMech(MECH)).contains(GSSName.NT_HOSTBASED_SERVICE));
    }

    @Test
    public void unknownMechanismsAnswerBadMech() throws Exception {
        GSSManagerImpl manager = manager();
        Oid unknown = oid("1.2.3.4");
        try {
            manager.getNamesForMech(unknown);
            fail();
        } catch (GSSException e) {
            assertEquals(GSSException.BAD_MECH, e.getMajor());
        }
        try {
            // An unknown Oid is refused even when the provider itself is valid.
            manager.addProviderAtFront(provider(MECH), unknown);
            fail();
        } catch (GSSException e) {
            assertEquals(GSSException.BAD_MECH, e.getMajor());
        }
        try {
            manager.createName("alice@R", GSSName.NT_USER_NAME, unknown);
            fail();
        } catch (GSSException e) {
            assertEquals(GSSException.BAD_MECH, e.getMajor());
        }
    }

    @Test
    public void namesCanonicalizeExportAndImport() throws Exception {
        GSSManagerImpl manager = manager();
        GSSName plain = manager.createName("alice@EXAMPLE.COM", GSSName.NT_USER_NAME);
        assertFalse(plain.isMN());
        assertEquals(GSSName.NT_USER_NAME, plain.getStringNameType());
        try {
            plain.export();
            fail();
        } catch (GSSException e) {
            assertEquals(GSSException.NAME_NOT_MN, e.getMajor());
        }

        // Canonicalizing gives a mechanism name with the same string, and it compares equal to the
        // plain name it came from.
        GSSName mn = plain.canonicalize(MECH);
        assertTrue(mn.isMN());
        assertEquals("alice@EXAMPLE.COM", mn.toString());
        assertTrue(mn.equals(plain));
        // The string form and the UTF-8 byte form of a name give equal names.
        assertTrue(plain.equals(manager.createName("alice@EXAMPLE.COM".getBytes("UTF-8"), GSSName.NT_USER_NAME)));
        assertFalse(mn.equals(manager.createName("bob@EXAMPLE.COM", GSSName.NT_USER_NAME, MECH)));
        // a null mechanism is the default, the first listed
        assertTrue(mn.equals(manager.createName("alice@EXAMPLE.COM", GSSName.NT_USER_NAME, null)));

        // The export token begins with bytes 4 and 1, carries the Oid length at index 3, and has
        // MECH's DER from index 4 on.
        byte[] token = mn.export();
        byte[] der = MECH.getDER();
        assertEquals(4, token[0]);
        assertEquals(1, token[1]);
        assertEquals(der.length, token[3]);
        assertArrayEquals(der, Arrays.copyOfRange(token, 4, 4 + der.length));
        // Without a mechanism the import reads the Oid from the token; passing MECH gives the same
        // name.
        GSSName imported = manager.createName(token, GSSName.NT_EXPORT_NAME);
        assertTrue(imported.isMN());
        assertEquals(mn, imported);
        assertEquals(mn, manager.createName(token, GSSName.NT_EXPORT_NAME, MECH));

        GSSName service = manager.createName("HTTP@www.example.com".getBytes("UTF-8"), GSSName.NT_HOSTBASED_SERVICE, OTHER);
        assertEquals(GSSName.NT_HOSTBASED_SERVICE, service.getStringNameType());

        try {
            // A length of 99 claims more Oid bytes than the token holds, so the name is refused.
            manager.createName(new byte[] { 4, 1, 0, 99 }, GSSName.NT_EXPORT_NAME);
            fail();
        } catch (GSSException e) {
            assertEquals(GSSException.BAD_NAME, e.getMajor());
        }
    }
}
